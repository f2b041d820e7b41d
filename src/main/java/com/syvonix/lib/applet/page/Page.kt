/*
 * Assembles one page view from a pooled web view, the navigation bar, the capsule and an optional
 * more menu. The views are stacked in order: web view, bar, capsule, then menu, so each later one
 * draws over the earlier ones. Loading progress drives the bar's progress indicator. It also marks
 * the web view's DOM as loaded. Script calls reach the web view through pageBridge, and capsule
 * clicks go to the host's capsule handler first.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.view.Gravity
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuBaseView
import com.syvonix.lib.applet.page.view.webview.PageWebChromeClient
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.JSBridgeSender
import com.syvonix.lib.applet.webview.IWebView

/**
 * A page of the applet's page stack: a web view from the applet's pool under the navigation bar,
 * with the capsule (more, close) at the bar's end and the more menu over all.
 */
open class Page(context: Context, host: Host, pageId: Int, pagePath: String) : PageCore(context, host, pageId, pagePath), MoreMenuPage {

    /**
     * Takes the full width at the fixed navbar height; the web view starts below it.
     */
    val navigationBar = NavigationBar(context)

    /**
     * Laid over the bar's end with WRAP_CONTENT width and the bar's height.
     */
    val capsuleView = CapsuleView(context)

    /** The page's web view, taken from the pool, which is filled again for the next page. */
    val webView: PageWebView

    /**
     * Null when the host is not an AppHost; toggleMoreMenu and the listener setup then do nothing.
     */
    private val moreMenu = (host as? AppHost)?.let { MoreMenuBaseView.create(it) }

    init {
        val barHeight = resources.getDimensionPixelSize(R.dimen.fin_applet_navbar_height)
        val webViewManager = host.getAppContext().webViewManager
        // Runs before the pooled web view is taken.
        webViewManager.preLoadViewHtmlWhenSubPackagesLoad(host.finAppInfo)
        // Taking a web view from the pool must come before preCreateWebView, which refills the
        // pool for the next page.
        webView = webViewManager.removeFinPageWebView(host.finAppInfo)
        webViewManager.preCreateWebView(host.finAppInfo, "page")
        webView.setWebChromeClient(PageWebChromeClient(host.activity, host, object : PageWebChromeClient.PageChromeCallback {
            // Any value below 100 shows the bar's progress; 100 hides it and marks the DOM as
            // loaded.
            override fun onProgressChanged(view: IWebView?, newProgress: Int) =
                if (newProgress < 100) navigationBar.showProgressBar() else {
                    navigationBar.hideProgressBar()
                    webView.setDomContentLoaded(true)
                }

            override fun onReceivedTitle(view: IWebView?, title: String?) {}
        }))
        // Implements executeJavaScript with the web view's evaluateJavascript, so events sent
        // through PageCore.subscribeHandler run in this page.
        pageBridge = object : JSBridgeSender {
            override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) =
                webView.evaluateJavascript(script, valueCallback)
        }
        // The top margin equal to the bar height keeps web content from sitting under the bar.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { topMargin = barHeight })
        addView(navigationBar, LayoutParams(LayoutParams.MATCH_PARENT, barHeight))
        addView(capsuleView, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.END))
        navigationBar.setTitle(host.finAppInfo.appTitle)
        // Narrows the title so it does not run under the capsule.
        navigationBar.adjustTitleWidthForCapsule(capsuleView, null)
        // The first page has nothing to go back to; once its content has loaded, the launch ends.
        if (host.getCurrentPage() == null) {
            navigationBar.hideLeftButton()
            // The listener clears itself first, so onLaunchEnd fires at most once for this page.
            webView.setOnDomListener {
                webView.setOnDomListener(null)
                host.onLaunchEnd()
            }
        }
        // Each capsule button stays visible unless the app config hides it.
        capsuleView.setButtonVisibility(!host.appConfig.isHideNavigationBarMoreButton, !host.appConfig.isHideNavigationBarCloseButton)
        // A capsule handler of the host app takes the clicks; it can still do the default.
        capsuleView.onMoreButtonClickListener = OnClickListener {
            FinAppProcessClient.capsuleHandler?.onMoreButtonClick(context, host.appId, CapsuleHandler.MoreButtonClickHandler(host)) ?: toggleMoreMenu()
        }
        capsuleView.onCloseButtonClickListener = OnClickListener {
            // A host that is not an AppHost ignores the close click.
            val appHost = host as? AppHost ?: return@OnClickListener
            FinAppProcessClient.capsuleHandler?.onCloseButtonClick(context, host.appId, CapsuleHandler.CloseButtonClickHandler(appHost)) ?: appHost.closeApplet()
        }
        moreMenu?.let {
            it.setMoreMenuListener(object : MoreMenuBaseView.MoreMenuListener {
                override fun getPagePath(): String = pagePath

                override fun getPageId(): Int = pageId

                // Empty while the page has no web-view component.
                override fun getPageUrl(): String = htmlWebLayout?.url.orEmpty()
            })
            // Added last, so the full-screen menu covers the web view, bar and capsule.
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    /** Shows the more menu, or hides it when it is shown. */
    override fun toggleMoreMenu() {
        val menu = moreMenu ?: return
        // Visibility is the only state, so a hidden menu shows and a visible one hides.
        if (menu.visibility == VISIBLE) menu.hide() else menu.show()
    }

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
