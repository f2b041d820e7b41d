/*
 * Carries an API's result back to the calling JS by callback id.
 */
package com.syvonix.lib.applet.jsbridge;

/**
 * The JS side that called an API: results go back to it by callback id.
 */
public interface IJSBridge {

    String getBridgeTag();

    void webCallback(String callbackId, String result);
}
