/*
 * Shows a non-cancelable dialog anchored to the bottom of the screen, with the host applet's
 * avatar, title and type label above a view supplied by the caller. onCreate fills in the header
 * and appends customView to llContentRoot. Between onStart and onStop an observer sits on the
 * host's lifecycle registry, so the dialog dismisses itself if the host is destroyed while it is
 * showing. Orientation events from the root layout and every regain of window focus switch the
 * window between full-screen flags in landscape and a transparent status bar otherwise.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.blankToDefault
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.OrientationListenLayout

internal class AppletScopeCustomDialog(
    private val host: Host,
    private val customView: View) :
    Dialog(host.activity, R.style.FinCommonDialogTheme) {

    /**
     * Lazy, so onStart and onStop add and remove the same instance; removeObserver only matches
     * that identical object.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                dismiss()
            }
        }
    }

    private fun onOrientationChanged(orientation: Int) {
        // Only landscape gets full-screen; portrait or any other orientation value takes the
        // transparent status bar branch.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.fullScreenOnBySystemUiFlags(null, -1)
        } else {
            window?.setStatusBarTransparent(null, -1, false)
        }
    }

    /**
     * The label is hidden for the "release" app type and for a blank type text. Its text is also
     * cleared in those cases, so a hidden label never keeps an older value.
     */
    private fun setAppType() {
        if (host.finAppInfo.appType == "release") {
            findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
            findViewById<TextView>(R.id.finTvAppType).text = ""
        } else {
            val typeText = host.finAppInfo.getAppTypeText(context)
            if (typeText.isNullOrBlank()) {
                findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
                findViewById<TextView>(R.id.finTvAppType).text = ""
            } else {
                findViewById<TextView>(R.id.finTvAppType).visibility = View.VISIBLE
                findViewById<TextView>(R.id.finTvAppType).text = typeText
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_custom_dialog)
        // Back presses and outside touches cannot close the dialog, so it closes only through
        // dismiss(), for example from the host onDestroy observer.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(object :
            OrientationListenLayout.OnOrientationChangedListener {
            override fun onOrientationChanged(orientation: Int) {
                this@AppletScopeCustomDialog.onOrientationChanged(orientation)
            }
        })
        loadImage(context, findViewById<RoundedImageView>(R.id.finIvAvatar), host.finAppInfo.appAvatar)
        // nullToEmpty folds a null title into the empty case, so both null and "" show the default
        // label instead.
        host.finAppInfo.appTitle.nullToEmpty().let {
            if (it.isEmpty()) {
                findViewById<TextView>(R.id.finTvTitle).text = "小程序".blankToDefault()
            } else {
                findViewById<TextView>(R.id.finTvTitle).text = it
            }
        }
        setAppType()
        // The params are set before addView so the custom view fills the container's width and
        // wraps its height. addView throws if customView already has a parent, so one view cannot
        // be shown by two live dialogs.
        customView.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<LinearLayout>(R.id.llContentRoot).addView(customView)
    }

    override fun onStart() {
        super.onStart()
        // Dismissal on host destroy is active only while the dialog is started; onStop removes the
        // observer again.
        host.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.run {
            // Full width with wrapped height, combined with bottom gravity, makes the window sit
            // as a sheet along the bottom edge.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Re-applies the window flags for the current configuration each time focus returns,
        // including when the dialog is first shown.
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
