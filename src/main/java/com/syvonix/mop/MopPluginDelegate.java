/*
 * Forwards activity results for two fixed request codes to the API instance chosen for the stored
 * event, passing along that event's callback.
 */
package com.syvonix.mop;

import android.content.Intent;

import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

import io.flutter.plugin.common.PluginRegistry;

public class MopPluginDelegate implements PluginRegistry.ActivityResultListener {
    private Event mEvent;

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // mEvent is dereferenced here, so setEvent must run before a result with one of these
        // codes arrives.
        if (requestCode == 16777216
                || requestCode == 16777217) {
            MopPluginService
                    .getInstance()
                    .getApisManager()
                    .getApiInstance(mEvent)
                    .onActivityResult(requestCode,
                            resultCode,
                            intent,
                            mEvent.getCallback());
            // True marks the result as handled by this listener.
            return true;
        }
        // Request codes not forwarded above are left for other listeners.
        return false;
    }
}
