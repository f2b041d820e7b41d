package com.syvonix.lib.applet.jsbridge.module.channel.bridge

import com.syvonix.lib.applet.page.view.webview.PageWebView

/** The name of the JS bridge object that a page's web view exposes (see FinWebView.setJSBridge). */
object JsBridgeNameProvider {

    @JvmStatic
    fun getBridgeName(webView: PageWebView): String = "FinChatJSCore"
}
