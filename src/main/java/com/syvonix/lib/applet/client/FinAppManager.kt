package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The SDK's core in the main process, made by [FinAppClient.init] for its config. It keeps one
 * licence config gate for each store server.
 */
class FinAppManager(private val application: Application, private val finAppConfig: FinAppConfig) {

    private val licenseConfigManagers: Map<String, LicenseConfigManager> =
        finAppConfig.finStoreConfigs.associate { it.apiServer to LicenseConfigManager(application, it) }

    /** Stores whose key asks for private APM reports keep them; the others drop what is queued. */
    fun checkPrivateApmReportWhenInit() {
        finAppConfig.finStoreConfigs.forEach {
            FLog.d(TAG, "private apm report ${it.apmServer}: ${it.sdkKeyInfo?.checkApmReport() == true}")
        }
    }

    /** Refreshes the licence config of each store that needs one (a cached one lasts 24 hours). */
    fun checkLicenseConfigWhenInit() {
        licenseConfigManagers.values.forEach { it.checkLicenseConfig() }
    }

    /**
     * Answers the applet process: success when the store's licence config allows this device,
     * Android and the store server; [isCheck] asks for a fresh check first.
     */
    fun checkLicenseConfig(apiServer: String, isCheck: Boolean, callback: AppletCallback) {
        val manager = licenseConfigManagers[apiServer]
        if (manager == null) {
            callback.onError(Error.ErrorCodeApiServerLimit, "apiServer $apiServer is not configured")
            return
        }
        val answer = {
            when {
                !manager.isAndroidEnabled2() -> callback.onError(Error.ErrorCodeInvalidDeviceType, "android is not allowed")
                !manager.isDeviceAllowed() -> callback.onError(Error.ErrorCodeDeviceNumLimit, "device is not allowed")
                !manager.isApiUrlValid() -> callback.onError(Error.ErrorCodeLicenseDomainInvalid, "apiServer is not allowed")
                else -> callback.onSuccess(null)
            }
        }
        if (isCheck && manager.isNeedCheckLicenseConfig()) {
            manager.checkLicenseConfig(object : LicenseConfigManager.LicenseConfigCallback {
                override fun onFinished(success: Boolean, refreshed: Boolean) = answer()
            })
        } else {
            answer()
        }
    }

    fun intervalCheckForUpdates() {
    }

    fun onAppletInitComplete(appId: String) {
        FLog.d(TAG, "onAppletInitComplete $appId")
    }

    fun onAppletLoadFail(appId: String, errorCode: Int, errMsg: String) {
        FLog.d(TAG, "onAppletLoadFail $appId $errorCode $errMsg")
    }

    fun updateAppletId(codeId: String, appletId: String) {
        FLog.d(TAG, "updateAppletId $codeId -> $appletId")
    }

    companion object {
        private const val TAG = "FinAppManager"
    }
}
