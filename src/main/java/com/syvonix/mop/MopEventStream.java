/*
 * Holds the Flutter event sink between onListen and onCancel and sends each event as a map with
 * channel, event and body keys.
 */
package com.syvonix.mop;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class MopEventStream implements EventChannel.StreamHandler {

    EventChannel.EventSink mEventSlink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSlink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSlink = null;
    }

    /**
     * While no listener is attached the sink is null and the event is dropped.
     */
    public void send(String channel, String event, Object body) {
        if (mEventSlink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("channel", channel);
            map.put("event", event);
            map.put("body", body);

            mEventSlink.success(map);
        }
    }

}
