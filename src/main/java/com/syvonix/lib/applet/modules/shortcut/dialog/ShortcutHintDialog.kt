/*
 * Shows a full-width dialog, centred on screen, whose hint text names the host app, with a back
 * button and a details button. The host app's label is looked up through the PackageManager. The
 * details button opens a page under the configured API server in WebViewActivity. The root layout
 * reports orientation changes back to the dialog, which then switches the window between full
 * screen and a transparent status bar. The dialog also reapplies that window style for the current
 * orientation each time it regains focus, so it is correct without waiting for a change report.
 */
package com.syvonix.lib.applet.modules.shortcut.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * finAppInfo supplies the API server, app id and isDisableTbs flag used only by the details
 * button.
 */
class ShortcutHintDialog(
        context: Context,
        private val finAppInfo: FinAppInfo
) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        initViews()
    }

    /**
     * Landscape turns the window full screen through system UI flags; any other value, including
     * portrait, gets a transparent status bar instead.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.fullScreenOnBySystemUiFlags(null, -1)
        } else {
            window?.setStatusBarTransparent(null, -1)
        }
    }

    override fun onStart() {
        super.onStart()
        window?.let {
            // Sizing is done in onStart, once the window exists, so the dialog spans the screen
            // width and is only as tall as its content.
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus triggers this; losing focus leaves the window style as it was.
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    private fun initViews() {
        val root = findViewById<OrientationListenLayout>(R.id.root)
        root.setOnOrientationChangedListener(this)

        val packageManager = context.packageManager
        var applicationInfo: ApplicationInfo? = null
        // A NameNotFoundException is swallowed and leaves applicationInfo null, so the text falls
        // back to "App".
        try {
            applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val appName = if (applicationInfo != null) {
            packageManager.getApplicationLabel(applicationInfo)
        } else {
            "App"
        }

        val tvHintContent = findViewById<TextView>(R.id.tvHintContent)
        tvHintContent.text = context.getString(R.string.fin_applet_add_to_desktop_hint_content, appName)

        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            cancel()
        }

        findViewById<TextView>(R.id.tvDetail).setOnClickListener {
            val apiServer = finAppInfo.finStoreConfig.apiServer
            // The page path, including its fragment route, is appended directly to apiServer as
            // given.
            val httpUrl = "$apiServer/mop/scattered-page/#/save-desktop-error"
            WebViewActivity.start(context, finAppInfo.appId, finAppInfo.isDisableTbs, httpUrl, context.getString(R.string.fin_applet_more_menu_desktop), "close")
            // Cancelled after starting the web page, so the dialog is gone when the user returns.
            cancel()
        }
    }
}
