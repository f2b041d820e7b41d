/*
 * Exposes invoke to page JS and passes each call to the bridge.
 */
package com.syvonix.lib.applet.jsbridge

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.host.Host

/**
 * What a page's JS reaches as FinChatJSCore: its API calls go to the page's bridge, which answers
 * them through its callback. [host] is the applet that shows the page, if any.
 */
class JSBridgeInterface(private val host: Host?, private val jsBridge: IJSBridge) {

    /**
     * A bridge that is not a JSBridgeListener drops the call, and nothing is answered.
     */
    @JavascriptInterface
    fun invoke(event: String?, params: String?, callbackId: String) {
        (jsBridge as? JSBridgeListener)?.invoke(event, params, callbackId)
    }
}
