/*
 * Applies the configured common UI orientation to an activity. The config comes from FinAppEnv
 * inside the applet process and from FinAppClient elsewhere.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

object OrientationUtil {

    fun configOrientation(activity: Activity) {
        // -3 means no orientation is configured
        val commonUISupportOrientation = if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig.uiConfig.commonUISupportOrientation
        } else {
            // A missing client config or UI config falls back to -3, which leaves the activity's
            // orientation untouched.
            FinAppClient.finAppConfig?.uiConfig?.commonUISupportOrientation ?: -3
        }
        if (commonUISupportOrientation != -3) {
            activity.requestedOrientation = commonUISupportOrientation
        }
    }

}
