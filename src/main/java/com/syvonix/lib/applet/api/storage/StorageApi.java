/*
 * Extends EmptyApi, so web pages reach no storage event through it and every call returns at once.
 */
package com.syvonix.lib.applet.api.storage;

import androidx.fragment.app.FragmentActivity;
import com.syvonix.lib.applet.api.EmptyApi;

/**
 * Storage APIs for web pages, over the extension API provider. The SDK names none of them, so it
 * serves no event.
 */
public class StorageApi extends EmptyApi {

    public StorageApi(FragmentActivity activity, Object storage, ExtensionApiProvider provider, Object callback) {
    }
}
