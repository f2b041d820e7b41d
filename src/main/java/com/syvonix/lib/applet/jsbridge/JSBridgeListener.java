/*
 * Joins the receiving of JS calls with the answering of them.
 */
package com.syvonix.lib.applet.jsbridge;

/**
 * A page's bridge: it receives the page's API calls and answers them through invokeCallback.
 */
public interface JSBridgeListener extends IJSBridge {

    void invokeCallback(String callbackId, String result);

    void invoke(String eventName, String params, String callbackId);

    /**
     * Any result sent through IJSBridge goes out by invokeCallback.
     */
    @Override
    default void webCallback(String callbackId, String result) {
        invokeCallback(callbackId, result);
    }
}
