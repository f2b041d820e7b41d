/*
 * Both senders build the same call string and differ only in the bridge object they name.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import org.json.JSONObject

/**
 * Sends native events to the applet's JS: to a page's bridge or to the service's bridge, as a call
 * of that bridge's subscribeHandler run through executeJavaScript.
 */
interface JSBridgeSender : JSBridgeHost {

    fun sendToPageJSBridge(event: String?, params: String?, viewId: Int? = null, callback: ValueCallback<String>? = null) {
        executeJavaScript(subscribeScript("PageJSBridge", event, params, viewId), callback)
    }

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int? = null, callback: ValueCallback<String>? = null) {
        executeJavaScript(subscribeScript("ServiceJSBridge", event, params, viewId), callback)
    }

    /**
     * Event "onShow", null params and viewId 3 give
     * ServiceJSBridge.subscribeHandler("onShow",undefined,3). The event is quoted as a JS string,
     * but params are inserted as they are, so they must already be a valid JS expression.
     */
    private fun subscribeScript(bridge: String, event: String?, params: String?, viewId: Int?): String =
        "$bridge.subscribeHandler(${JSONObject.quote(event.orEmpty())},${params ?: "undefined"},${viewId ?: "undefined"})"
}
