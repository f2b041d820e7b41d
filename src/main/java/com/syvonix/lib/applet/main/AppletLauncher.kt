/*
 * init runs before this process makes any WebView, to set its data directory suffix; launch maps a
 * saved key back to a store and appId and asks the app manager to start that applet.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Prepares the applet process before its first WebView is made.
 */
object AppletLauncher {

    private const val TAG = "AppletLauncher"

    /**
     * Gives this process's WebViews their own data directory (Android P and later), so that
     * applet processes do not share one. disableTbs is for the X5 core, which is not set up here.
     */
    fun init(activity: FragmentActivity, webViewDataDirectorySuffix: String?, disableTbs: Boolean) {
        // setDataDirectorySuffix exists from API 28; a null or empty suffix leaves the default
        // directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || webViewDataDirectorySuffix.isNullOrEmpty()) {
            return
        }
        try {
            WebView.setDataDirectorySuffix(webViewDataDirectorySuffix)
        } catch (e: IllegalStateException) {
            // A WebView was already made in this process; it keeps the directory it has.
            FLog.w(TAG, "init ${activity.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Starts again the applet that [key] names: its store's name (the MD5 of the store's
     * apiServer) followed by its appId, as its WebView data directory suffix is made.
     */
    fun launch(context: Context, key: String) {
        // The first store whose name begins the key wins: with storeName "s1" and key "s1app", the
        // appId is "app"; with no config, no match or no manager, nothing starts.
        val store = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { key.startsWith(it.storeName) } ?: return
        FinAppClient.finAppManager?.startApplet(context, IFinAppletRequest.fromAppId(store.apiServer, key.removePrefix(store.storeName)))
    }
}
