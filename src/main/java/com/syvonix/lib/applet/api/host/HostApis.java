package com.syvonix.lib.applet.api.host;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;

import org.json.JSONObject;

/**
 * The host's own APIs for web pages. The SDK names none of them, so it serves no event; the host
 * adds its web APIs through FinAppClient's extension web API manager.
 */
public class HostApis extends BaseApi {

    public HostApis(FragmentActivity activity, Host host) {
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
