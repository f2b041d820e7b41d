/*
 * Both calls switch the activity's translucency through Activity.setTranslucent, and only on
 * Android 11 (API R) and later. On older versions they do nothing, so the window keeps whatever
 * translucency it already had.
 */
package com.syvonix.lib.applet.core.swipeback

import android.app.Activity
import android.os.Build

/**
 * Makes the window translucent while a swipe shows the activity below, and opaque again when the
 * swipe ends.
 */
object SwipeBackHelper {

    @JvmStatic
    fun convertToTranslucent(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true)
        }
    }

    @JvmStatic
    fun convertFromTranslucent(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(false)
        }
    }
}
