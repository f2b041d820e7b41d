/*
 * Finds the store registered for the config's apiServer and asks it for the newest framework info
 * for SDK_VERSION. On success it has the store update that version into a zip path derived from
 * the store name and returned version. Both steps answer through callbacks, and failures are only
 * logged. Nothing is returned, so a caller never learns whether the framework arrived.
 */
package com.syvonix.lib.applet.core.framework

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.StoreRegistry
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.StorageUtil

/** Fetches a store's latest applet framework ahead of the first launch. */
class FrameworkPreloader(private val application: Application, private val finAppConfig: FinAppConfig) {

    fun getFramework(finStoreConfig: FinStoreConfig) {
        // A new StoreRegistry is built per call; if no store matches the apiServer, the method
        // returns without any log or callback.
        val store = StoreRegistry(application, finAppConfig).findStoreByApiServer(finStoreConfig.apiServer) ?: return
        store.fetchFrameworkInfo(application, SDK_VERSION, "", object : FinSimpleCallback<FrameworkInfo>() {
            override fun onSuccess(result: FrameworkInfo) {
                // The zip path is keyed by the version the server returned, not by SDK_VERSION.
                val path = StorageUtil.getFrameworkZipPath(application, finStoreConfig.storeName, result.version, null)
                store.updateFramework(application, path, result, result.version, object : FinSimpleCallback<String>() {
                    override fun onSuccess(result: String) {
                        FLog.d(TAG, "framework ready at $result")
                    }

                    override fun onError(code: Int, error: String?) {
                        FLog.e(TAG, "update framework failed: $code $error")
                    }
                })
            }

            override fun onError(code: Int, error: String?) {
                FLog.e(TAG, "fetch framework info failed: $code $error")
            }
        })
    }

    companion object {
        private const val TAG = "FrameworkPreloader"
        /**
         * Sent with every framework info request from this class.
         */
        internal const val SDK_VERSION = "2.45.11"
    }
}
