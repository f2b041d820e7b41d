/*
 * Gives built-in APIs a fixed context and no-op create, destroy and activity-result hooks, so a
 * subclass overrides only the hooks it needs.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IApi;

/**
 * A built-in API bound to the context of its host.
 */
public abstract class BaseApi implements IApi {

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
