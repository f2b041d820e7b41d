/*
 * Reports whether Build.BRAND or Build.MANUFACTURER contains any of the given values, ignoring
 * case.
 */
package com.syvonix.lib.applet.utils

import android.os.Build
import kotlin.jvm.JvmStatic

object BrandUtil {
    /**
     * 通过判断系统手机制造商判断是否符合品牌信息
     */
    @JvmStatic
    fun isKnownBrand(): Boolean {
        return matchesDeviceInfo("")
    }

    private fun matchesDeviceInfo(vararg values: String): Boolean {
        for (value in values) {
            // A null field counts as no match, because the safe call yields null and null is not
            // equal to true.
            if (Build.BRAND?.contains(value, true) == true ||
                    Build.MANUFACTURER?.contains(value, true) == true
            ) {
                return true
            }
        }
        // Also reached with false when no values are passed.
        return false
    }
}
