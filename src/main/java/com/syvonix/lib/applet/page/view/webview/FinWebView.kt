/*
 * Configures a WebView for applet pages when it is built and tears it down on destroy. The init
 * block runs initSetting, which on one platform level turns accessibility off, removes several
 * built-in script interfaces, sets storage, zoom, file-access and media settings, applies the
 * configured mixed-content mode and rewrites the user agent through UserAgentProvider. setJSBridge
 * registers the bridge under a name that destroy removes again, and destroy also restores any
 * accessibility state changed during construction. describeException recognises failures to load a
 * WebView provider, and setOverScrollMode turns them into a toast plus destroy.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.accessibility.AccessibilityManager
import android.webkit.WebSettings
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.getNonScrollableParent
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebView

abstract class FinWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    private val forShowComponent: Boolean,
    disableTbsFromRequest: Boolean?
) :
    WebView(context, finAppConfig, disableTbsFromRequest) {
    abstract fun tag(): String

    /**
     * Set only when initSetting switched accessibility off, and then always true; null means
     * destroy has nothing to restore.
     */
    private var isAccessibilityEnabledOriginal: Boolean? = null

    init {
        initSetting()
    }

    private fun fixedAccessibilityInjectorException() {
        // Applies only on API 17, and at most once per instance, because the field stays set after
        // the first change.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isAccessibilityEnabledOriginal == null) {
                if (isAccessibilityEnabled()) {
                    isAccessibilityEnabledOriginal = true
                    setAccessibilityEnabled(false)
                }
            }
        }
    }

    /**
     * An applet process reads the env config. Other processes read the client config and fall back
     * to -1.
     */
    private fun getWebViewMixedContentMode(context: Context): Int {
        return if (FinAppProcess.isFinAppProcess(context)) {
            FinAppEnv.finAppConfig.webViewMixedContentMode
        } else {
            FinAppClient.finAppConfig?.webViewMixedContentMode ?: -1
        }
    }

    private fun initSetting() {
        // Runs from the init block, so it happens during construction, before the caller can set
        // clients or the bridge.
        fixedAccessibilityInjectorException()
        removeJavaInterface()

        settings.apply {
            minimumFontSize = 1
            textZoom = 100
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
        }

        // The same private directory backs both the geolocation database and the database path;
        // mkdirs covers the case where it is missing.
        val cacheDir = context.getDir("app_webview", Context.MODE_PRIVATE).apply {
            if (!exists()) {
                mkdirs()
            }
        }.path
        settings.setGeolocationDatabasePath(cacheDir)
        settings.databasePath = cacheDir

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val mixedContentMode = getWebViewMixedContentMode(context)
            // Only these three platform constants are applied; the -1 fallback or any other value
            // leaves the WebView's own default mode.
            if (mixedContentMode == WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                || mixedContentMode == WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                || mixedContentMode == WebSettings.MIXED_CONTENT_NEVER_ALLOW
            ) {
                settings.mixedContentMode = mixedContentMode
            }
        }

        // The stock user agent is read before it is replaced; the first instance to find
        // FinAppEnv.userAgent empty stores it there, and later instances leave it unchanged.
        val ua = settings.userAgentString
        if (TextUtils.isEmpty(FinAppEnv.userAgent)) {
            FinAppEnv.userAgent = ua
        }
        settings.userAgentString = UserAgentProvider.buildUserAgent(context, ua)

        setScrollBarEnabled(false, false)

        // Called during construction so the view starts out resumed with its timers running.
        onResume()
        resumeTimers()
    }

    private fun isAccessibilityEnabled(): Boolean {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return accessibilityManager.isEnabled
    }

    private fun releaseConfigCallback() {
        // Runs only below API 19; reflection errors are printed and otherwise ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                val field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback")
                field?.let {
                    it.isAccessible = true
                    it.set(null, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun removeJavaInterface() {
        try {
            val method = javaClass.getMethod(
                "removeJavascriptInterface", *arrayOf<Class<*>>(
                    String::class.java
                )
            )
            if (method != null) {
                // Each name is removed from this view in turn; if one call fails, the remaining
                // ones are skipped and the error is only printed.
                method.invoke(this, "searchBoxJavaBridge_")
                method.invoke(this, "accessibility")
                method.invoke(this, "accessibilityTraversal")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resetAccessibilityEnabled() {
        isAccessibilityEnabledOriginal?.let {
            setAccessibilityEnabled(it)
        }
    }

    private fun setAccessibilityEnabled(accessibilityEnabled: Boolean) {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        try {
            // Reflective call on the platform AccessibilityManager; any Throwable, including a
            // missing method, is printed and ignored.
            val field = accessibilityManager.javaClass.getDeclaredMethod(
                "setAccessibilityState", Boolean::class.java
            )
            field.isAccessible = true
            field.invoke(accessibilityManager, accessibilityEnabled)
            field.isAccessible = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    interface OnScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * Bridges the public OnScrollListener to the base view's listener type; a null listener yields
     * an adapter that drops every event.
     */
    private class ScrollListenerAdapter(private val listener: OnScrollListener?) : IWebView.OnScrollChangedListener {
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            listener?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    companion object {
        private const val TAG = "FinWebView"

        fun describeException(e: Throwable): Pair<Boolean, String> {
            val exceptionStr = e.cause?.toString() ?: e.toString()
            val stackTraceString = Log.getStackTraceString(e)
            // Markers are matched case-sensitively anywhere in the full trace, including causes.
            // Example: a wrapper whose cause is "java.lang.RuntimeException: Cannot load WebView"
            // gives (true, "WebView load failed, java.lang.RuntimeException: Cannot load
            // WebView"); any trace without a marker gives (false, the cause text, or the
            // exception's own text when there is no cause).
            return if (stackTraceString.contains("android.content.pm.PackageManager\$NameNotFoundException", false) ||
                stackTraceString.contains("java.lang.RuntimeException: Cannot load WebView", false) ||
                stackTraceString.contains("com.tencent.smtt.sdk.WebViewFactory\$MissingWebViewPackageException: Failed to load WebView provider: No WebView installed", false)
            ) {
                FLog.e(TAG, "isWebViewPackageException" + e.message)
                Pair(true, "WebView load failed, $exceptionStr")
            } else {
                Pair(false, exceptionStr)
            }
        }
    }

    override fun destroy() {
        // The view is marked destroyed before anything that can throw, so the flag is set even
        // when the cleanup below fails; any Throwable in the try is logged under tag() and not
        // rethrown.
        setDestroyed(true)
        try {
            setWebChromeClient(null)

            // This is the same name that setJSBridge registers under.
            removeJavascriptInterface("FinChatJSCore")

            releaseConfigCallback()
            resetAccessibilityEnabled()
            super.destroy()
        } catch (t: Throwable) {
            FLog.e(tag(), "destroy exception")
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // On each touch-down in a component view, the parent found by getNonScrollableParent is
        // told not to intercept, so that gesture stays with this view; the result itself still
        // comes from the base class.
        if (forShowComponent && ev?.action == MotionEvent.ACTION_DOWN) {
            val parent = getNonScrollableParent(this)
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Sets JSBridge for current view
     */
    fun setJSBridge(host: Host?, jsBridge: IJSBridge) {
        // Registered under the name that destroy removes.
        addJavascriptInterface(JSBridgeInterface(host, jsBridge), "FinChatJSCore")
    }

    fun setOnScrollListener(onScrollListener: OnScrollListener?) {
        setOnScrollListener(ScrollListenerAdapter(onScrollListener))
    }

    // Shows a toast and destroys the view when no WebView provider can be loaded
    override fun setOverScrollMode(mode: Int) {
        try {
            super.setOverScrollMode(mode)
        } catch (e: Throwable) {
            // Only provider-load failures are absorbed here; every other error is rethrown
            // unchanged.
            val pair = describeException(e)
            val isWebViewPackageNameException = pair.first
            val exceptionInfo = pair.second

            if (isWebViewPackageNameException) {
                Toast.makeText(context, exceptionInfo, Toast.LENGTH_SHORT).show()
                destroy()
            } else {
                throw e
            }
        }
    }
}
