package com.syvonix.lib.applet.main

import android.os.Build
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.modules.log.FLog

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
}
