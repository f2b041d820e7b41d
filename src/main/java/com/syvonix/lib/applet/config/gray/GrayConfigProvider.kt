/*
 * Caches the configs of the host's appletHandler per appId under the object's lock.
 * GrayVersionManager.init takes the same lock to clear the cache.
 */
package com.syvonix.lib.applet.config.gray

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * The host's gray-release settings of an applet, asked of [FinAppClient.appletHandler] once per
 * applet and kept until the SDK starts again.
 */
object GrayConfigProvider {

    /**
     * getOrPut treats a stored null as absent, so an applet whose host answer was null is asked
     * about again on the next lookup.
     */
    private val configs = HashMap<String, List<GrayAppletVersionConfig>?>()

    @Synchronized
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? =
        configs.getOrPut(appId) { FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId) }

    /**
     * The same cached lookup under a second name.
     */
    fun getVersionConfigs(appId: String) = getGrayAppletVersionConfigs(appId)

    object GrayVersionManager {
        /** Drops the settings kept from an earlier start, so the host is asked again. */
        fun init() = synchronized(GrayConfigProvider) { configs.clear() }
    }
}
