/*
 * Base view of a page that holds its identity (host, pageId, pagePath). It routes events for the
 * page to a JS bridge supplied by the subclass that builds its content. The favorite state is
 * looked up through FavoriteManager only when the view sits in FinAppHomeActivity.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.favorite.FavoriteManager
import com.syvonix.lib.applet.service.JSBridgeSender

/**
 * The view of one applet page. Events for the page go to the JS bridge of the page's view, set by
 * whoever builds that view; until then they are dropped.
 */
open class PageCore(context: Context, val host: Host, val pageId: Int, val pagePath: String) : FrameLayout(context) {

    /**
     * Page sets this in its init to run scripts in its web view.
     */
    var pageBridge: JSBridgeSender? = null

    /** The web-view component's view on this page, while it has one. */
    var htmlWebLayout: FinWebView? = null

    /** Whether the user keeps the applet as a favorite; null when it is not known. */
    val isFavorite: Boolean?
        get() = (context as? FinAppHomeActivity)?.appHost?.let { FavoriteManager.getInstance().isFavorite(it.finAppConfig.userId, it.appId) }

    open fun subscribeHandler(event: String, params: String?) {
        // The pageId goes along with every event so the bridge can name the target view.
        pageBridge?.sendToPageJSBridge(event, params, pageId)
    }
}
