/*
 * Pairs an API event's name with the callback that answers it. Both are fixed at construction, and
 * ApisManager picks the serving API by the name alone.
 */
package com.syvonix.mop.interfaces;

import com.syvonix.lib.applet.interfaces.ICallback;

/**
 * One method call from Flutter: the API event name and the callback that answers it.
 */
public class Event {
    private final String name;
    private final ICallback callback;

    public Event(String name, ICallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public ICallback getCallback() {
        return callback;
    }
}
