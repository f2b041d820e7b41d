package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A native API that serves the events named by {@link #apis()}.
 */
public interface IApi {

    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    /**
     * An activity result for a request this API started through its callback.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
