/*
 * Asynchronous URL gate for applet web views: the default allows every URL by calling back true at
 * once. getInstance creates a host subclass reflectively from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo

open class AppletWebViewLoadHandler {
    open fun webviewCanLoadUrl(context: Context, appInfo: FinAppInfo, url: String, callback: UrlCanLoadCallback) {
        callback.onResult(true)
    }

    interface UrlCanLoadCallback {
        fun onResult(canLoad: Boolean)
    }

    companion object {
        /**
         * Null for a null name or any load, instantiation or cast failure; the exception is only
         * printed.
         */
        fun getInstance(className: String?): AppletWebViewLoadHandler? {
            var appletWebViewLoadHandler: AppletWebViewLoadHandler? = null
            try {
                if (className != null) {
                    val clazz = Class.forName(className)
                    appletWebViewLoadHandler = clazz.newInstance() as AppletWebViewLoadHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return appletWebViewLoadHandler
        }
    }
}
