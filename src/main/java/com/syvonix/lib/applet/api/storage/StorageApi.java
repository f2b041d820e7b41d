package com.syvonix.lib.applet.api.storage;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * Storage APIs for web pages, over the extension API provider. The SDK names none of them, so it
 * serves no event.
 */
public class StorageApi extends BaseApi {

    public StorageApi(FragmentActivity activity, Object storage, ExtensionApiProvider provider, Object callback) {
        super(activity);
    }

    @Override
    public String[] apis() {
        return new String[0];
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
    }
}
