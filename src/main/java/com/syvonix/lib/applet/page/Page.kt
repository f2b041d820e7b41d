package com.syvonix.lib.applet.page

import android.content.Context
import com.syvonix.lib.applet.main.host.Host

/**
 * A page of the applet's page stack.
 */
open class Page(context: Context, host: Host, pageId: Int, pagePath: String) : PageCore(context, host, pageId, pagePath) {

    /**
     * Whether the page took the back key itself. A plain page does not, so back closes it
     * through the page manager.
     */
    open fun handleBackPress(): Boolean = false

    /** The view of the page. */
    val pageCore: PageCore
        get() = this

    /** The id of the page's web view, which the service's events name. */
    val webViewId: Int
        get() = pageId
}
