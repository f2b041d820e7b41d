/*
 * Builds one store service per configured store, in config order, and lets callers take the first,
 * look one up by API server address, or check the store count against the license limit. The limit
 * is read lazily from each store's license config, so it is fixed at the first isWithinLimit call.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.getLocalResString

internal class StoreRegistry(private val application: Application, finAppConfig: FinAppConfig) {

    private val stores: List<StoreService> = finAppConfig.finStoreConfigs
        .map {
            StoreServiceImpl(application, finAppConfig, it)
        }

    fun getFirstStore(): StoreService {
        // Throws IndexOutOfBoundsException when the app config lists no store configs.
        return stores[0]
    }

    fun getStores(): List<StoreService> {
        return stores
    }

    fun findStoreByApiServer(apiServer: String): StoreService? {
        // Exact string match; if several stores share an address, the first in config order wins.
        return stores.find { it.getStoreConfig().apiServer == apiServer }
    }

    /** The store at [apiServer]; else [callback] gets 11002 and this is null. */
    fun findStore(apiServer: String, callback: FinCallback<*>): StoreService? =
        findStoreByApiServer(apiServer) ?: null.also {
            callback.onError(11002, application.getLocalResString(R.string.fin_applet_applet_api_server_mismatched_message))
        }

    // Smallest store limit across all licenses; 9999 when a license sets none
    private val appStoreNumLimit: Int by lazy {
        var limit = 9999
        for (store in stores) {
            val num = store.getLicenseConfigManager().getLicenseConfig()?.config?.appStoreNumLimit
            limit = limit.coerceAtMost(DimensionUtils.orDefault(num, 9999).toInt())
        }
        return@lazy limit
    }

    fun isWithinLimit(): Boolean {
        // Example: three stores under a smallest license limit of 2 give 3 <= 2, so false.
        return stores.size <= appStoreNumLimit
    }

    companion object
}
