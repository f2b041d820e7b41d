/*
 * Hosts a FinWebView under a progress bar so an applet can show ordinary web pages inside its own
 * screen. Construction inflates the layout, places the web view below the bar, looks up the
 * applet's ApisManager, then installs the page clients, the JS bridge, scroll forwarding and the
 * force-dark setting. The page calls native code through the bridge: "initPage" is answered here
 * with the web view id, and every other event goes to the ApisManager, which replies through
 * invokeCallback. The owner sets the title and scroll listeners, calls initFilePicker before pages
 * can pick files, forwards activity results, and routes back presses through goBack.
 */
package com.syvonix.lib.applet.modules.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.page.view.webview.CustomViewChromeClient
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.PageCountScripts
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient

class AppletWebViewLayout(
    private val activity: Activity,
    private val appId: String,
    private val finAppConfig: FinAppConfig,
    disableTbsFromRequest: Boolean?
) : RelativeLayout(activity) {

    companion object {
        private const val TAG = "FinAppletWebView"
    }

    private val webView: FinWebView
    private val progressBar: ProgressBar
    private var apisManager: ApisManager? = null
    private lateinit var webViewClient: AppletWebViewClient
    private lateinit var webChromeClient: AppletWebChromeClient
    private var onWebViewScrollListener: OnScrollChangedListener? = null
    private var webChromeClientCallback: TitleCallback? = null
    private var filePicker: FinHTMLWebViewFilePicker? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        // The anonymous subclass makes the web view report TAG from tag(), the same value the
        // bridge reports from getBridgeTag.
        webView = object : FinWebView(context, finAppConfig, false, disableTbsFromRequest) {
            override fun tag(): String {
                return TAG
            }
        }
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // BELOW keeps the web view under the progress bar so the bar never covers page content; it
        // relies on the inflated layout holding a view with R.id.progressBar.
        params.addRule(BELOW, R.id.progressBar)
        (view as ViewGroup).addView(webView, params)
        progressBar = findViewById(R.id.progressBar)

        initApisManager()
        initWebClients()
    }

    fun getWebViewId(): Int {
        // This is the identity hash of this layout's web view, returned to the page when it sends
        // "initPage"; it stays the same for the life of this instance.
        return webView.hashCode()
    }

    fun setOnWebViewScrollListener(listener: OnScrollChangedListener) {
        this.onWebViewScrollListener = listener
    }

    fun setWebChromeClientCallback(callback: TitleCallback?) {
        webChromeClientCallback = callback
    }

    /**
     * Reports whether back should step through page history. At index 0 there is nothing behind.
     * At index 1 going back is allowed only if the first entry is http or https, so a page first
     * shown through loadData, whose entry is not a network URL, is never returned to. For example,
     * with the history [non-network entry, https page] at index 1, the result is false. Deeper
     * indexes defer to canGoBack.
     */
    private fun canGoBackInHistory(): Boolean {
        val backForwardList = webView.copyBackForwardList()
        val currentIndex = backForwardList.currentIndex
        if (currentIndex == 0) {
            return false
        }
        if (currentIndex == 1) {
            val item = backForwardList.getItemAtIndex(currentIndex - 1)
            return webView.canGoBack() && item?.url?.let { URLUtil.isNetworkUrl(it) } == true
        }
        return webView.canGoBack()
    }

    private fun initApisManager() {
        // The page's API calls run through the API manager of the applet that opened it.
        apisManager = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.let { ApisManager(it.appHost) }
    }

    private fun initWebClients() {
        webViewClient = AppletWebViewClient()
        webChromeClient = AppletWebChromeClient(activity)
        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(webChromeClient)
        //自定义JsBridge
        webView.setJSBridge(null, object : JSBridgeListener {
            override fun getBridgeTag(): String {
                return TAG
            }

            // Both values are placed into the script without quoting, so they must already be
            // valid JavaScript expressions, such as a numeric id and a JSON result.
            override fun invokeCallback(callbackId: String?, result: String?) {
                webView.evaluateJavascript(
                    "javascript:FinChatJSBridge.webInvokeCallbackHandler($callbackId,$result)")
            }

            // Passing this listener inside the handleEvent call lets the ApisManager send its
            // answer back through invokeCallback above.
            override fun invoke(eventName: String?, params: String?, callbackId: String) {
                if ("initPage" == eventName) {
                    invokeCallback(callbackId, getWebViewId().toString())
                } else {
                    val event = Event(
                        appId, eventName, params, callbackId
                    )
                    apisManager?.handleEvent(event, this)
                }
            }
        })
        webView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                onWebViewScrollListener?.onScrollChanged(l, t, oldl, oldt)
            }
        })
        // Force dark only exists from Android Q. Both branches set the view flag and the settings
        // mode, so the page follows the ThemeModeUtil decision either way; older versions keep the
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val needDarkMode = ThemeModeUtil.isNeedSetDarkMode(finAppConfig.uiConfig, context)
            if (needDarkMode) {
                webView.isForceDarkAllowed = true
                webView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                webView.isForceDarkAllowed = false
                webView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
    }

    /**
     * The scheme is read from resources on every access.
     */
    private val routerUrlScheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    /**
     * The limit comes from the global FinAppEnv.finAppConfig, not from the config passed to this
     * layout.
     */
    private fun injectPageCountLimit() {
        webView.evaluateJavascript(
            PageCountScripts.getScript(true, FinAppEnv.finAppConfig.pageCountLimit))
    }

    private inner class AppletWebViewClient : WebViewClient() {

        override fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            // The script is injected on every page start, so each new document gets it.
            injectPageCountLimit()
        }

        /**
         * A URL that starts with the router scheme is handed to the system as an ACTION_VIEW
         * intent, and true cancels the load in the web view. Any other URL, or null, returns false
         * and loads normally.
         */
        private fun handleExternalUrl(url: String?): Boolean {
            if (url?.startsWith(routerUrlScheme) == true) {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    context.startActivity(this)
                }
                return true
            }
            return false
        }


        override fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
            if (handleExternalUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(webView, url)
        }

        override fun shouldOverrideUrlLoading(webView: IWebView, request: WebResourceRequest): Boolean {
            // Below Lollipop the URL is taken as null, so handleExternalUrl returns false and the
            // parent client decides.
            val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.url
            } else {
                null
            }
            if (handleExternalUrl(url?.toString())) {
                return true
            }
            return super.shouldOverrideUrlLoading(webView, request)
        }
    }

    inner class AppletWebChromeClient(activity: Activity) : CustomViewChromeClient(activity, null) {
        /**
         * Maps page capture requests to runtime permissions: audio capture needs RECORD_AUDIO and
         * video capture needs CAMERA, while other resources add nothing. If every mapped
         * permission is already held, the full resource list is granted at once. Otherwise the
         * user is asked, and both denial callbacks deny the request. For example, a request for
         * video capture without the camera permission prompts for CAMERA and grants only if the
         * user allows it.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val resources: Array<String> = request.resources
                val permissions = HashSet<String>()
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO)
                }
                if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    permissions.add(Manifest.permission.CAMERA)
                }
                val permissionArray = permissions.toTypedArray()
                if (activity.isPermissionGranted(*permissionArray)) {
                    request.grant(resources)
                } else {
                    activity.checkPermissions(*permissionArray, onGranted = {
                        request.grant(resources)
                    }, onDenied = {
                        request.deny()
                    }) {
                        request.deny()
                    }
                }
            }
        }

        override fun onReceivedTitle(webView: IWebView, title: String?) {
            super.onReceivedTitle(webView, title)
            Log.d(TAG, "onReceivedTitle title : $title")
            // Titles that are URLs or about: URLs are not passed on, so the caller only receives
            // real page titles.
            if (!URLUtil.isValidUrl(title) && !URLUtil.isAboutUrl(title)) {
                webChromeClientCallback?.onTitleReceived(title)
            }
        }

        override fun onProgressChanged(webView: IWebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            val url = webView.url
            Log.d(TAG, "onProgressChanged webView url : $url")
            // Only http and https pages move the bar. Progress 1 to 99 shows it, and 0 or 100
            // hides it; for example, 45 shows the bar at 45 and 100 hides it.
            if (URLUtil.isNetworkUrl(url)) {
                progressBar.progress = newProgress
                if (newProgress in 1..99) {
                    progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        }

        override fun onShowFileChooser(
            webView: IWebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // Until initFilePicker runs this returns false, so the web view opens no chooser.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

        /**
         * The capture hint is not used, and nothing happens while filePicker is null.
         */
        override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
            filePicker?.openFileChooser(valueCallback, acceptType)
        }
    }

    interface TitleCallback {
        fun onTitleReceived(title: String?)
    }

    interface OnScrollChangedListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * Must be called before the page opens a file chooser; results reach the picker only through
     * onActivityResult.
     */
    fun initFilePicker() {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to both handlers, the ApisManager first and then the file picker.
        apisManager?.onActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns whether a page navigation happened, so the caller can fall back to its own back
     * handling when it did not.
     */
    fun goBack(): Boolean {
        if (canGoBackInHistory()) {
            webView.goBack()
            return true
        }
        return false
    }

    fun loadData(data: String) {
        // With a null base URL the history entry is not a network URL, which is why
        // canGoBackInHistory will not step back to content loaded here.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
    }
}
