package com.syvonix.lib.applet.jsbridge.module.channel.bridge

import com.syvonix.lib.applet.page.view.webview.PageWebView

/** The name under which a page WebView's JS bridge is reachable from its scripts. */
object JsBridgeNameProvider {

    /** FinWebView.setJSBridge adds the bridge under this name. */
    @JvmStatic
    fun getBridgeName(webView: PageWebView): String = "FinChatJSCore"
}
