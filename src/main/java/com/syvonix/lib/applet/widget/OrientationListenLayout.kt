package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame that tells its listener when the screen orientation changes.
 */
class OrientationListenLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var orientation = context.resources.configuration.orientation
    private var listener: OnOrientationChangedListener? = null

    fun setOnOrientationChangedListener(listener: OnOrientationChangedListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }

    interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }
}
