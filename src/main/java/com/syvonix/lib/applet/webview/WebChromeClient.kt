/*
 * Adapts Android's chrome client to one whose callbacks receive the IWebView wrapper. A subclass
 * overrides the open methods. toPlatformClient builds the platform client that forwards each
 * callback to them and records the wrapper, which getIWebView then returns. Callbacks that take a
 * platform WebView are handed the wrapper instead.
 */
package com.syvonix.lib.applet.webview

import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebStorage

/**
 * Chrome callbacks that receive the WebView wrapper; the defaults match Android's own client.
 */
open class WebChromeClient {

    private var iWebView: IWebView? = null

    /**
     * The wrapper this client was last set on, or null before that.
     */
    fun getIWebView(): IWebView? = iWebView

    /**
     * Null lets the platform use its default loading view.
     */
    open fun getVideoLoadingProgressView(): View? = null

    open fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {}

    open fun onHideCustomView() {}

    open fun onExceededDatabaseQuota(
        url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Grants the quota already in use, so storage does not grow.
        quotaUpdater.updateQuota(quota)
    }

    open fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {}

    /**
     * Returning false lets the platform show its own alert dialog.
     */
    open fun onJsAlert(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean = false

    open fun onPermissionRequest(request: PermissionRequest) {
        // No requested resource is granted unless a subclass overrides this.
        request.deny()
    }

    open fun onProgressChanged(webView: IWebView, newProgress: Int) {}

    open fun onReceivedTitle(webView: IWebView, title: String?) {}

    /**
     * Returning false means the callback will not be used and the platform handles the request
     * itself.
     */
    open fun onShowFileChooser(
        webView: IWebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
    ): Boolean = false

    open fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {}

    internal fun toPlatformClient(view: IWebView): android.webkit.WebChromeClient {
        // Set first, so getIWebView returns this wrapper once any callback fires; a later call
        // replaces it.
        iWebView = view
        return object : android.webkit.WebChromeClient() {
            /**
             * Every override below only forwards, and the platform view argument v is dropped in
             * favour of the wrapper.
             */
            override fun getVideoLoadingProgressView() = this@WebChromeClient.getVideoLoadingProgressView()

            override fun onShowCustomView(v: View, callback: CustomViewCallback) =
                this@WebChromeClient.onShowCustomView(v, callback)

            override fun onHideCustomView() = this@WebChromeClient.onHideCustomView()

            @Deprecated("Deprecated in Java")
            override fun onExceededDatabaseQuota(
                url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long,
                totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater
            ) = this@WebChromeClient.onExceededDatabaseQuota(
                url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater
            )

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) =
                this@WebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)

            override fun onJsAlert(v: android.webkit.WebView, url: String?, message: String?, result: android.webkit.JsResult) =
                this@WebChromeClient.onJsAlert(view, url, message, JsResult(result))

            override fun onPermissionRequest(request: PermissionRequest) =
                this@WebChromeClient.onPermissionRequest(request)

            override fun onProgressChanged(v: android.webkit.WebView, newProgress: Int) =
                this@WebChromeClient.onProgressChanged(view, newProgress)

            override fun onReceivedTitle(v: android.webkit.WebView, title: String?) =
                this@WebChromeClient.onReceivedTitle(view, title)

            override fun onShowFileChooser(
                v: android.webkit.WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ) = this@WebChromeClient.onShowFileChooser(view, filePathCallback, fileChooserParams)
        }
    }
}

/**
 * Wraps the platform JS result and offers only confirm.
 */
class JsResult(private val result: android.webkit.JsResult) {
    fun confirm() = result.confirm()
}
