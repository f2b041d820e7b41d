/*
 * Wraps an OrientationEventListener and reports a rotation only when the rounded angle changes.
 * Nothing is reported until enable is called.
 */
package com.syvonix.lib.applet.media.video.orientation

import android.content.Context
import android.view.OrientationEventListener

/**
 * Reports the device rotation (0, 90, 180 or 270) each time it moves to another quarter.
 */
abstract class VideoViewBase(context: Context) {

    /**
     * Starts at -1 so the first reading is always reported.
     */
    private var rotation = -1

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            // Rounds to the nearest quarter: 44 gives 0, 46 gives 90, and 350 gives 360, which the
            // modulo turns into 0.
            val quarter = (orientation + 45) / 90 % 4 * 90
            if (quarter != rotation) {
                rotation = quarter
                onRotationChanged(quarter)
            }
        }
    }

    open fun onRotationChanged(rotation: Int) {}

    fun enable() = listener.enable()

    fun disable() = listener.disable()
}
