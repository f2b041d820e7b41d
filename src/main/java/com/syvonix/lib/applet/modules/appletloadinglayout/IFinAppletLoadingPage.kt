package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * The page shown while an applet loads, and when loading fails. A custom page is named by
 * FinAppConfig.UIConfig.loadingLayoutCls and needs a public constructor taking a Context.
 * Both layouts are inflated and added at construction; the failure layout starts hidden.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    val loadingLayout: View = LayoutInflater.from(context).inflate(getLoadingLayoutRes(), this, false)

    val failureLayout: View = LayoutInflater.from(context).inflate(getFailureLayoutRes(), this, false)

    init {
        addView(loadingLayout)
        addView(failureLayout)
        failureLayout.visibility = View.GONE
    }

    abstract fun getLoadingLayoutRes(): Int

    abstract fun getFailureLayoutRes(): Int

    /** Called with the applet's name and avatar once its info is known. */
    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    @Deprecated("from 2.36.3 version not callback this")
    abstract fun onLoadingFailure(msg: String)

    abstract fun onLoadingFailure(title: String, msg: String)
}
