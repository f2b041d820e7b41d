/*
 * Keeps one process-wide instance, created when the class loads, which owns a single ApisManager
 * and a single MopEventStream. ApisManager maps each event name to the IApi that serves it. addApi
 * registers an API under every name its apis() returns, and getApiInstance looks an Event up by
 * that name, so an API must be added before its events arrive.
 */
package com.syvonix.mop.service;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.mop.MopEventStream;
import com.syvonix.mop.interfaces.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * The Flutter plugin's shared state: the APIs that serve its method calls and its event stream.
 */
public class MopPluginService {
    private static final MopPluginService INSTANCE = new MopPluginService();

    private final ApisManager apisManager = new ApisManager();
    private final MopEventStream mopEventStream = new MopEventStream();

    public static MopPluginService getInstance() {
        return INSTANCE;
    }

    public ApisManager getApisManager() {
        return apisManager;
    }

    public MopEventStream getMopEventStream() {
        return mopEventStream;
    }

    public static class ApisManager {
        private final Map<String, IApi> apis = new HashMap<>();

        /** Registers the API under each event name it serves. */
        public void addApi(IApi api) {
            for (String name : api.apis()) {
                // A name that is already present is taken over by the later API.
                apis.put(name, api);
            }
        }

        /** The API serving the event, or null. */
        public IApi getApiInstance(Event event) {
            return apis.get(event.getName());
        }
    }
}
