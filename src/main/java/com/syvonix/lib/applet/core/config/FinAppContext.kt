/*
 * Builds a JSON object with the applet's ids, versions and type, the user id and the host package
 * name, for the JS side to read.
 */
package com.syvonix.lib.applet.core.config

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * What the applet's JS learns of the applet it runs in and of the user who runs it.
 */
class FinAppContext private constructor(val json: JSONObject) {

    companion object {
        /**
         * The applet's own userId wins, and the config's is the fallback. org.json's put removes a
         * key when its value is null, so absent fields are left out rather than written as null.
         */
        fun create(activity: Activity, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo) = FinAppContext(
            JSONObject()
                .put("appId", finAppInfo.appId)
                .put("appVersion", finAppInfo.appVersion)
                .put("appType", finAppInfo.appType)
                .put("frameworkVersion", finAppInfo.frameworkVersion)
                .put("userId", finAppInfo.userId ?: finAppConfig.userId)
                .put("packageName", activity.packageName)
        )
    }
}
