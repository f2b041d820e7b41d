package com.syvonix.lib.applet.page

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.service.JSBridgeSender

/**
 * The view of one applet page. Events for the page go to the JS bridge of the page's view, set by
 * whoever builds that view; until then they are dropped.
 */
open class PageCore(context: Context, val pageId: Int, val pagePath: String) : FrameLayout(context) {

    var pageBridge: JSBridgeSender? = null

    open fun subscribeHandler(event: String, params: String?) {
        pageBridge?.sendToPageJSBridge(event, params, pageId)
    }
}
