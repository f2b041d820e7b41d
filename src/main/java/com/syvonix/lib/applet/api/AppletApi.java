/*
 * Extends IApi with an invoke that also receives the calling applet's id and answers through the
 * callback.
 */
package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IApi;

import org.json.JSONObject;

/**
 * An API that is told which applet calls it; it is called instead of the plain invoke.
 */
public interface AppletApi extends IApi {

    void invoke(String appId, String event, JSONObject param, ICallback callback);
}
