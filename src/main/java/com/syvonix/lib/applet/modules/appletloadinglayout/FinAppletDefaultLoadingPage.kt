/*
 * Default loading and failure page built on fixed layouts. The loading view shows the applet title
 * and an avatar fetched asynchronously. The failure view shows a title and message. A tech-support
 * icon is hidden or shown according to hideTechSupport. Because most members are final, subclasses
 * can only change the icon rule and the handling of configuration changes.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/**
 * 默认的加载布局
 *
 */
open class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    /**
     * Final because the methods below look up fixed view ids inside these layouts.
     */
    final override fun getLoadingLayoutRes(): Int = R.layout.fin_applet_fin_applet_default_loading_layout

    final override fun getFailureLayoutRes(): Int = R.layout.fin_applet_fin_applet_default_failure_layout

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A null configuration is ignored. The margin is read again from the dimension resource,
        // so it follows the new configuration. The cast quietly skips the button when its params
        // carry no margins.
        if (newConfig != null) {
            val btnFailReload = failureLayout.findViewById<TextView>(R.id.btnFailReload)
            val layoutParams = btnFailReload?.layoutParams as? ViewGroup.MarginLayoutParams
            if (layoutParams != null) {
                layoutParams.bottomMargin =
                    context.resources.getDimension(R.dimen.fin_btn_fail_reload_margin_bottom).toInt()
                // Reassigning the params makes the button lay out again with the new margin.
                btnFailReload.layoutParams = layoutParams
            }
        }
    }

    @Deprecated(
        "from 2.36.3 version not callback this",
        replaceWith = ReplaceWith("onLoadingFailure(title: String, msg: String)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Unlike the two-argument variant, this one also sets the tech-support icon and leaves the
     * title unchanged.
     */
    final override fun onLoadingFailure(msg: String) {
        if (hideTechSupport()) {
            failureLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility =
                View.GONE
        } else {
            failureLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility =
                View.VISIBLE
        }
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    final override fun onUpdate(appTitle: String, appAvatarUrl: String) {
        if (hideTechSupport()) {
            loadingLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility =
                View.GONE
        } else {
            loadingLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility =
                View.VISIBLE
        }
        loadingLayout.findViewById<TextView>(R.id.tvTitle).text = appTitle
        // A null or empty URL skips loading, leaving the avatar as the layout defines it.
        if (appAvatarUrl.isNotNullOrEmpty()) {
            ImageLoader.get(context).load(appAvatarUrl, object : BitmapCallback {
                // A failed load leaves the current avatar in place.
                override fun onLoadFailure() {
                }

                override fun onLoadSuccess(b: Bitmap) {
                    // The callback may run off the main thread, so the bitmap is set on the UI
                    // thread.
                    context.runOnUiThread {
                        loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                            .setImageBitmap(b)
                    }
                }

            })
        }
    }

    /**
     * Sets only the texts; the tech-support icon keeps whatever visibility it already had.
     */
    final override fun onLoadingFailure(title: String, msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text = title
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    /**
     * By default the icon is shown; subclasses return true to hide it on both pages.
     */
    open fun hideTechSupport(): Boolean {
        return false
    }
}
