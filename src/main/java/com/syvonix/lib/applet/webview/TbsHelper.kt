/*
 * Decides whether the X5 web engine can back a web view.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import com.tencent.smtt.sdk.QbSdk

object TbsHelper {

    /**
     * True when the X5 engine's SDK is on the class path.
     */
    @JvmStatic
    fun isTbsSupported(): Boolean {
        return try {
            // Loading the class by name probes the class path; catching Throwable also covers
            // linkage errors.
            Class.forName("com.tencent.smtt.sdk.QbSdk")
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * True when X5 may be used and its core is installed. The request's setting, when given, wins
     * over the config's.
     */
    @JvmStatic
    fun isX5InitFinished(context: Context, disableTbs: Boolean?, disableTbsFromRequest: Boolean?): Boolean {
        // For example, a request value of false with a config value of true still allows X5, and
        // with neither set X5 is allowed.
        if (disableTbsFromRequest ?: disableTbs ?: false) {
            return false
        }
        return isTbsSupported() && QbSdk.getTbsVersion(context) > 0
    }
}
