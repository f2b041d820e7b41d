/*
 * Declares the three performance levels as the Int constants 0, 1 and 2.
 */
package com.syvonix.lib.applet.sdk.api

import androidx.annotation.IntDef

/** Collects the performance entries of one applet. */
interface IAppletPerformanceManager {
    companion object {
        const val PERFORMANCE_LEVEL_LOW = 0
        const val PERFORMANCE_LEVEL_MIDDLE = 1
        const val PERFORMANCE_LEVEL_HIGH = 2

        @IntDef(PERFORMANCE_LEVEL_LOW, PERFORMANCE_LEVEL_MIDDLE, PERFORMANCE_LEVEL_HIGH)
        @Retention(AnnotationRetention.SOURCE)
        annotation class PerformanceLevel
    }
}
