package com.syvonix.lib.applet.api.storage;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;

import org.json.JSONObject;

/**
 * The extension APIs that web pages share with the storage API. The SDK names none of them, so
 * it serves no event.
 */
public class ExtensionApiProvider extends BaseApi {

    public ExtensionApiProvider(Host host) {
        super(host.getActivity());
    }

    @Override
    public String[] apis() {
        return new String[0];
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }
}
