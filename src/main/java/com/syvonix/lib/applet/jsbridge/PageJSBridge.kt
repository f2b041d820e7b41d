package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * A page WebView's bridge: the page's API calls run through an API manager of the page's applet,
 * and each result goes back to the page's FinChatJSBridge by its callback id.
 */
class PageJSBridge(private val webView: PageWebView) : JSBridgeListener {

    private val apisManager by lazy { ApisManager(webView.host) }

    override fun getBridgeTag(): String = "PageJSBridge"

    override fun invokeCallback(callbackId: String?, result: String?) {
        webView.evaluateJavascript("javascript:FinChatJSBridge.webInvokeCallbackHandler($callbackId,$result)")
    }

    override fun invoke(eventName: String?, params: String?, callbackId: String) {
        apisManager.handleEvent(Event(webView.host.appId, eventName, params, callbackId), this)
    }
}
