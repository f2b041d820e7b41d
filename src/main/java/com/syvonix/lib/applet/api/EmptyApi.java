/*
 * A do-nothing IApi. Its empty name list means no event is routed to it, and invoke and
 * onActivityResult return without calling the callback. The storage and host APIs extend it.
 */
package com.syvonix.lib.applet.api;

import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IApi;

import org.json.JSONObject;

/**
 * An API that serves no event and does nothing; it owns the calls sent to the remote API service.
 */
public class EmptyApi implements IApi {

    @Override
    public String[] apis() {
        return new String[0];
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
