/*
 * Inherits EmptyApi's empty name list and no-op calls, so routing never selects it.
 */
package com.syvonix.lib.applet.api.host;

import androidx.fragment.app.FragmentActivity;
import com.syvonix.lib.applet.api.EmptyApi;
import com.syvonix.lib.applet.main.host.Host;

/**
 * The host's own APIs for web pages. The SDK names none of them, so it serves no event; the host
 * adds its web APIs through FinAppClient's extension web API manager.
 */
public class HostApis extends EmptyApi {

    public HostApis(FragmentActivity activity, Host host) {
    }
}
