/*
 * Base view shown while an applet launches. It inflates the subclass's loading and failure
 * layouts, stacks both inside itself and hides the failure layout. Subclasses fill in the title,
 * avatar and failure text.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * The page shown while an applet loads: it shows the loading layout that the subclass names, and
 * holds its failure layout hidden until a launch fails.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    val loadingLayout: View by lazy { LayoutInflater.from(context).inflate(getLoadingLayoutRes(), this, false) }

    val failureLayout: View by lazy { LayoutInflater.from(context).inflate(getFailureLayoutRes(), this, false) }

    /**
     * This runs during construction and calls the abstract layout getters. Subclasses must
     * therefore return their ids without reading their own fields, which are not set yet.
     */
    init {
        addView(loadingLayout)
        addView(failureLayout.apply { visibility = GONE })
    }

    abstract fun getLoadingLayoutRes(): Int

    abstract fun getFailureLayoutRes(): Int

    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    abstract fun onLoadingFailure(msg: String)

    abstract fun onLoadingFailure(title: String, msg: String)
}
