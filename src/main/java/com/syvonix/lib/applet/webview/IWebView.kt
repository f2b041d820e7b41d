/*
 * The small surface the wrapper exposes: its inner view, its current url and a scroll-change
 * callback type.
 */
package com.syvonix.lib.applet.webview

import android.view.View

/**
 * What web view clients and chrome clients see of the WebView wrapper.
 */
interface IWebView {
    fun getWebView(): View

    val url: String?

    interface OnScrollChangedListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
