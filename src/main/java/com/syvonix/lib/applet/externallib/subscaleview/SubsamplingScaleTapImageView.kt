/*
 * The tap listener is stored as the view's click listener. Setting it replaces any click listener
 * set before, and a later setOnClickListener replaces it.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

/**
 * The zoomable image view with a tap listener; the view turns a confirmed single tap into a click.
 */
class SubsamplingScaleTapImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SubsamplingScaleImageView(context, attrs) {

    interface OnTapListener {
        fun onTap()
    }

    fun setOnTapListener(listener: OnTapListener) {
        setOnClickListener { listener.onTap() }
    }
}
