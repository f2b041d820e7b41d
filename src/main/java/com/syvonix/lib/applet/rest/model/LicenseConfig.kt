/*
 * Wraps license config together with the time it was cached. It converts to and from JSON through
 * the shared gSon and counts as stale after one day.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon

data class LicenseConfig(
    val config: LicenseConfigInfo,
    var cacheTime: Long
) {
    fun isCacheTimeout(): Boolean {
        // The config is stale once 86,400,000 ms (24 hours) have passed since cacheTime. A
        // cacheTime of 0 is always stale.
        return System.currentTimeMillis() - cacheTime >= CACHE_TIMEOUT
    }

    fun toJson(): String {
        return gSon.toJson(this)
    }

    companion object {

        private const val TAG = "LicenseConfig"
        private const val CACHE_TIMEOUT = 1000 * 60 * 60 * 24

        fun fromJson(json: String): LicenseConfig? {
            return try {
                // Any parse failure is printed and returns null instead of throwing.
                gSon.fromJson(json, LicenseConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
