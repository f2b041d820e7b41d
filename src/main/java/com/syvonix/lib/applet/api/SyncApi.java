/*
 * Base for APIs that can return a result straight from invoke. Subclasses must implement the
 * two-argument invoke. The appId forms default to returning null and to doing nothing, without
 * calling back.
 */
package com.syvonix.lib.applet.api;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An API that may answer at once: invoke(event, param) returns the result, or null when it
 * answers through a callback. The appId forms are tried after the plain ones.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(FragmentActivity activity) {
        super(activity);
    }

    public abstract String invoke(String event, JSONObject param);

    public String invoke(String appId, String event, JSONObject param) {
        return null;
    }

    public void invoke(String appId, String event, JSONObject param, ICallback callback) {
    }
}
