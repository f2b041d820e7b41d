/*
 * Builds extra event data as read-only maps. The device map always holds the OS, its release and
 * the model, and a share map adds the scene and share depth to a fresh device map, with no keys
 * overlapping.
 */
package com.syvonix.lib.applet.modules.report.model

import android.app.Activity
import android.os.Build
import com.google.gson.Gson

/**
 * The extra data of an applet's events: the device, and for a share its scene and depth.
 */
class ExtDataEventInfo private constructor(val data: Map<String, Any>) {

    companion object {
        /** Writes the ext lists of signed requests. */
        @JvmStatic
        val extGSon: Gson = Gson()

        @JvmStatic
        fun createExtInfo() = ExtDataEventInfo(mapOf("os" to "android", "osVersion" to Build.VERSION.RELEASE, "model" to Build.MODEL))

        @JvmStatic
        fun createExtShareInfo(activity: Activity, scene: String, shareDepth: Int) =
            ExtDataEventInfo(createExtInfo().data + mapOf("scene" to scene, "shareDepth" to shareDepth))
    }
}
