/*
 * Adapts Android's web view client to one whose callbacks receive the IWebView wrapper.
 * toPlatformClient builds a platform client that forwards each callback. The request-based
 * overloads fall back to the string-based ones, so a subclass may override either form.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Web view callbacks that receive the WebView wrapper; the defaults match Android's own client.
 */
open class WebViewClient {

    /**
     * False lets the web view load the url itself.
     */
    open fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean = false

    /**
     * Reduces the request to its url, so string overrides also see request-based loads.
     */
    open fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view, request.url.toString())

    open fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {}

    open fun onPageFinished(view: IWebView, url: String?) {}

    open fun doUpdateVisitedHistory(view: IWebView, url: String?, isReload: Boolean) {}

    open fun onReceivedError(view: IWebView, errorCode: Int, description: String?, failingUrl: String?) {}

    open fun onReceivedError(view: IWebView, request: WebResourceRequest, error: WebResourceError) {}

    open fun onReceivedHttpError(view: IWebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {}

    /**
     * Null lets the web view fetch the resource normally.
     */
    open fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? = null

    open fun shouldInterceptRequest(view: IWebView, request: WebResourceRequest): WebResourceResponse? =
        shouldInterceptRequest(view, request.url.toString())

    internal fun toPlatformClient(view: IWebView) = object : android.webkit.WebViewClient() {
        override fun shouldOverrideUrlLoading(v: android.webkit.WebView, request: WebResourceRequest) =
            this@WebViewClient.shouldOverrideUrlLoading(view, request)

        override fun onPageStarted(v: android.webkit.WebView, url: String?, favicon: Bitmap?) =
            this@WebViewClient.onPageStarted(view, url, favicon)

        override fun onPageFinished(v: android.webkit.WebView, url: String?) =
            this@WebViewClient.onPageFinished(view, url)

        override fun doUpdateVisitedHistory(v: android.webkit.WebView, url: String?, isReload: Boolean) =
            this@WebViewClient.doUpdateVisitedHistory(view, url, isReload)

        override fun onReceivedError(
            v: android.webkit.WebView, request: WebResourceRequest, error: android.webkit.WebResourceError
        ) {
            // Main-frame errors also reach the four-argument overload; subframe errors reach only
            // the request-based one.
            if (request.isForMainFrame) {
                // Although the call is unqualified, it resolves to the wrapper client's overload,
                // because its first argument is the IWebView.
                onReceivedError(view, error.errorCode, error.description?.toString(), request.url.toString())
            }
            // The platform error is copied into this package's own error type.
            onReceivedError(view, request, WebResourceError(error.errorCode, error.description))
        }

        override fun onReceivedHttpError(
            v: android.webkit.WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
        ) = this@WebViewClient.onReceivedHttpError(view, request, errorResponse)

        override fun shouldInterceptRequest(v: android.webkit.WebView, request: WebResourceRequest) =
            this@WebViewClient.shouldInterceptRequest(view, request)
    }
}

/**
 * The code and description of a failed request, copied from the platform error.
 */
class WebResourceError(val errorCode: Int, val description: CharSequence?)
