/*
 * Inherits EmptyApi's empty name list and no-op invoke.
 */
package com.syvonix.lib.applet.api.storage;

import com.syvonix.lib.applet.api.EmptyApi;
import com.syvonix.lib.applet.main.host.Host;

/**
 * The extension APIs that web pages share with the storage API. The SDK names none of them, so
 * it serves no event.
 */
public class ExtensionApiProvider extends EmptyApi {

    public ExtensionApiProvider(Host host) {
    }
}
