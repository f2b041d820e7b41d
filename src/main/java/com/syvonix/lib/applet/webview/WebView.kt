/*
 * A FrameLayout that holds one web view, chosen at construction, and forwards to it the calls
 * applet code needs. Clients are adapted through toPlatformClient so they receive this wrapper. A
 * destroyed flag, set only by setDestroyed, turns loads and script calls into no-ops, and a touch
 * flag lets touches bypass the inner view.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * A frame holding the web view that does the work: X5's when its core is ready and not disabled,
 * else Android's own. Clients get this wrapper as their IWebView.
 */
open class WebView(context: Context, finAppConfig: FinAppConfig, disableTbsFromRequest: Boolean?) :
    FrameLayout(context), IWebView {

    private val innerView: android.webkit.WebView =
        if (TbsHelper.isX5InitFinished(context, finAppConfig.isDisableTbs, disableTbsFromRequest)) {
            com.tencent.smtt.sdk.WebView(context)
        } else {
            android.webkit.WebView(context)
        }

    private var webViewClient: WebViewClient? = null
    /**
     * Only setDestroyed changes this flag; destroy leaves it as it is.
     */
    private var destroyed = false
    private var webViewShouldBeTouched = true

    init {
        // Fills the frame so the web view takes the wrapper's full size.
        addView(innerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val settings: WebSettings
        get() = innerView.settings

    override val url: String?
        get() = innerView.url

    override fun getWebView(): View = innerView

    fun getInnerView(): View = innerView

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        innerView.isHorizontalScrollBarEnabled = horizontal
        innerView.isVerticalScrollBarEnabled = vertical
    }

    fun onResume() = innerView.onResume()

    fun resumeTimers() = innerView.resumeTimers()

    @SuppressLint("JavascriptInterface")
    fun addJavascriptInterface(obj: Any, name: String) = innerView.addJavascriptInterface(obj, name)

    fun removeJavascriptInterface(name: String) = innerView.removeJavascriptInterface(name)

    fun setWebViewClient(client: WebViewClient?) {
        webViewClient = client
        // A null client installs a plain platform client, which drops the previous client's
        // callbacks.
        innerView.webViewClient = client?.toPlatformClient(this) ?: android.webkit.WebViewClient()
    }

    fun getWebViewClient(): WebViewClient? = webViewClient

    fun setWebChromeClient(client: WebChromeClient?) {
        // Null removes any chrome client from the inner view.
        innerView.webChromeClient = client?.toPlatformClient(this)
    }

    fun setOnScrollListener(listener: IWebView.OnScrollChangedListener) {
        // Replaces any earlier scroll listener, since a view holds only one.
        innerView.setOnScrollChangeListener { _, l, t, oldl, oldt -> listener.onScrollChanged(l, t, oldl, oldt) }
    }

    /**
     * While false, touches are taken from the web view and left to whatever lies under this view.
     */
    fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
        webViewShouldBeTouched = shouldBeTouched
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true takes the gesture away from the inner view; otherwise the frame's normal
        // rule decides.
        return !webViewShouldBeTouched || super.onInterceptTouchEvent(ev)
    }

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    fun loadUrl(url: String) {
        // Loads are dropped silently while the destroyed flag is set.
        if (!destroyed) innerView.loadUrl(url)
    }

    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        if (!destroyed) innerView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @JvmOverloads
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>? = null) {
        // With no callback, the script's result is discarded.
        if (!destroyed) innerView.evaluateJavascript(script, resultCallback)
    }

    fun canGoBack(): Boolean = innerView.canGoBack()

    fun goBack() = innerView.goBack()

    fun copyBackForwardList(): WebBackForwardList = innerView.copyBackForwardList()

    open fun destroy() {
        // The view is detached before it is destroyed, so the destroyed view is no longer drawn in
        // the frame.
        removeView(innerView)
        innerView.destroy()
    }

    companion object {
        @JvmStatic
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            // This setting is global to the process: it affects every platform web view, not just
            // this one.
            android.webkit.WebView.setWebContentsDebuggingEnabled(enabled)
        }

        @JvmStatic
        fun setDebugEnabled(enabled: Boolean) = setWebContentsDebuggingEnabled(enabled)
    }
}
