/*
 * Answers page API calls: invoke queues each on the UI thread with this bridge as the one to
 * answer, and invokeCallback runs the answer script in the same WebView.
 */
package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * A page WebView's bridge: the page's API calls run through the applet's API manager on the main
 * thread, and each result goes back to the page's FinChatJSBridge by its callback id.
 */
class PageJSBridge(private val webView: PageWebView) : JSBridgeListener {

    override fun getBridgeTag(): String = "PageJSBridge"

    override fun invokeCallback(callbackId: String?, result: String?) {
        // callbackId and result are pasted into the script as given; a null result becomes null in
        // the script.
        webView.evaluateJavascript("javascript:FinChatJSBridge.webInvokeCallbackHandler($callbackId,$result)")
    }

    override fun invoke(eventName: String?, params: String?, callbackId: String) {
        // A page's @JavascriptInterface call arrives off the main thread.
        webView.host.activity.runOnUiThread {
            webView.host.apisManager.handleEvent(Event(webView.host.appId, eventName, params, callbackId), this)
        }
    }
}
