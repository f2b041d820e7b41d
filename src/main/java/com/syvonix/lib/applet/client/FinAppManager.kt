/*
 * Routes applet starts and store queries in the main process. A request is resolved, through
 * decryption or a store download, into a FinAppInfo and handed to FinAppAIDLRouter to open in the
 * applet process. Its callback is parked in startCallbacks until onAppletInitComplete or
 * onAppletLoadFail reports back for that appId. Store lookups go through a lazily built
 * StoreRegistry, local records through AppletStore, and licence checks through one
 * LicenseConfigManager per configured store.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.appletdir.AppletDirProvider
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.main.AppletInfoDecryptor
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.StoreRegistry
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.model.*
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's core in the main process, made by [FinAppClient.init] for its config. It keeps one
 * licence config gate for each store server.
 */
class FinAppManager(private val application: Application, private val finAppConfig: FinAppConfig) {

    /**
     * Built eagerly from the configured stores and keyed by apiServer. When two stores share an
     * apiServer, only the last one's manager remains, since associate keeps the last pair for a
     * key.
     */
    private val licenseConfigManagers: Map<String, LicenseConfigManager> =
        finAppConfig.finStoreConfigs.associate { it.apiServer to LicenseConfigManager(application, it) }

    /** Stores whose key asks for private APM reports keep them; the others drop what is queued. */
    fun checkPrivateApmReportWhenInit() {
        // Only logs, for each store, whether its key info's checkApmReport() returned true; a
        // store without key info logs false.
        finAppConfig.finStoreConfigs.forEach {
            FLog.d(TAG, "private apm report ${it.apmServer}: ${it.sdkKeyInfo?.checkApmReport() == true}")
        }
    }

    /** Refreshes the licence config of each store that needs one (a cached one lasts 24 hours). */
    fun checkLicenseConfigWhenInit() {
        // Runs each manager's own check with no callback, so nothing here waits for it.
        licenseConfigManagers.values.forEach { it.checkLicenseConfig() }
    }

    /**
     * Answers the applet process: success when the store's licence config allows this device,
     * Android and the store server; [isCheck] asks for a fresh check first.
     */
    fun checkLicenseConfig(apiServer: String, isCheck: Boolean, callback: AppletCallback) {
        // An apiServer that no configured store uses fails at once with ErrorCodeApiServerLimit.
        val manager = licenseConfigManagers[apiServer]
        if (manager == null) {
            callback.onError(Error.ErrorCodeApiServerLimit, "apiServer $apiServer is not configured")
            return
        }
        // The checks run in order and the first failure decides. A licence that both disables
        // Android and rejects the device reports only ErrorCodeInvalidDeviceType. When all three
        // checks pass, the answer is onSuccess(null).
        val answer = {
            when {
                !manager.isAndroidEnabled2() -> callback.onError(Error.ErrorCodeInvalidDeviceType, "android is not allowed")
                !manager.isDeviceAllowed() -> callback.onError(Error.ErrorCodeDeviceNumLimit, "device is not allowed")
                !manager.isApiUrlValid() -> callback.onError(Error.ErrorCodeLicenseDomainInvalid, "apiServer is not allowed")
                else -> callback.onSuccess(null)
            }
        }
        // A refresh happens only when the caller asks for one and the manager says it is due.
        // answer() then runs after the refresh finishes, whether or not it succeeded, and reads
        // whatever config the manager then holds.
        if (isCheck && manager.isNeedCheckLicenseConfig()) {
            manager.checkLicenseConfig(object : LicenseConfigManager.LicenseConfigCallback {
                override fun onFinished(success: Boolean, refreshed: Boolean) = answer()
            })
        } else {
            answer()
        }
    }

    /** Each store brings its used applets up to date. */
    @Suppress("DEPRECATION")
    fun intervalCheckForUpdates() = storeRegistry.getStores().forEach { it.checkAppletUpdate() }

    /**
     * Built on first use, so constructing the manager does not touch the stores.
     */
    private val storeRegistry by lazy { StoreRegistry(application, finAppConfig) }
    private val appletStore by lazy { AppletStore(application) }
    private val decryptor by lazy { AppletInfoDecryptor(finAppConfig) }

    /** The start callback of each applet being opened, answered when its process reports. */
    private val startCallbacks = ConcurrentHashMap<String, FinCallback<String>>()

    /**
     * Resolves [request] into the applet's info: a QR code is decrypted into its start info, a
     * remote or decrypted applet is fetched (or updated) from its store, a local one is taken as
     * it is; then the applet is opened in its process.
     */
    @JvmOverloads
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null,
                    componentCallback: ComponentCallback? = null) {
        // A QR request comes back here as a DecryptFinAppletRequest with the same process and task
        // modes, so the decrypt branch finishes it. Any other request type besides the three named
        // is opened from its own FinAppInfo, without a store.
        when (request) {
            is QrCodeFinAppletRequest -> decryptor.decryptQrCode(context, request.qrCode, finAppConfig.finStoreConfigs,
                object : FinSimpleCallback<StartAppletDecryptRequest>() {
                    override fun onSuccess(result: StartAppletDecryptRequest) = startApplet(context,
                        DecryptFinAppletRequest(result.info, request.qrCode).setProcessMode(request.processMode).setTaskMode(request.taskMode), callback, componentCallback)

                    override fun onError(code: Int, error: String?) {
                        callback?.onError(code, error)
                    }
                })
            is DecryptFinAppletRequest -> {
                // A failed decrypt reports its error code, or 9000 when it has none, with its
                // message resource resolved for the context. A decrypted info without an apiServer
                // goes to the first store.
                val result = request.decryptWith(decryptor)
                if (result.isSuccess()) {
                    startFromStore(context, request, result.info!!.apiServer.orEmpty(), callback, componentCallback)
                } else {
                    callback?.onError(result.errorCode ?: 9000, context.getLocalResString(result.messageResId!!))
                }
            }
            is RemoteFinAppletRequest -> startFromStore(context, request, request.apiServer, callback, componentCallback)
            else -> openApplet(context, request.toFinAppInfo(), request, callback, componentCallback)
        }
    }

    /** Downloads the applet from the store at [apiServer] (the first store when empty), then opens the stored one. */
    private fun startFromStore(context: Context, request: IFinAppletRequest, apiServer: String, callback: FinCallback<String>?,
                               componentCallback: ComponentCallback?) {
        // The requested info is kept so its start parameters and display options can be copied
        // onto the stored applet after the download.
        val requested = request.toFinAppInfo()
        val appId = requested.appId
        // The elvis return covers only the lookup by server. Without a callback the store is
        // looked up silently, while findStore also receives the callback. When no store is found,
        // the start stops here.
        val store = if (apiServer.isEmpty()) storeRegistry.getFirstStore()
            else (if (callback == null) storeRegistry.findStoreByApiServer(apiServer) else storeRegistry.findStore(apiServer, callback)) ?: return
        store.downloadApplets(context, listOf(appId), true, object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
            override fun onSuccess(result: List<AppletDownLoadInfo>) {
                // The opened info is read back from AppletStore as the release version, not taken
                // from the download result. A result list whose entries all failed, or a missing
                // record, ends in an error with the first entry's code or
                // ErrorCodeDownloadAppletFileFailed.
                val info = appletStore.getApplet(appId, FinAppletType.RELEASE)?.toFinAppInfo()
                if (info == null || result.none { it.isSuccess }) {
                    callback?.onError(result.firstOrNull()?.errorCode ?: Error.ErrorCodeDownloadAppletFileFailed, "download applet $appId failed")
                    return
                }
                // The stored record knows nothing of this start, so the store config and every
                // caller option are copied from the request before opening.
                info.finStoreConfig = store.getStoreConfig()
                info.startParams = requested.startParams
                info.startTime = requested.startTime
                info.customAppTitle = requested.customAppTitle
                info.customAppAvatar = requested.customAppAvatar
                info.isHideMiniProgramCloseButton = requested.isHideMiniProgramCloseButton
                info.isHideMiniProgramMoreButton = requested.isHideMiniProgramMoreButton
                info.from = requested.from
                info.reLaunchMode = requested.reLaunchMode
                openApplet(context, info, request, callback, componentCallback)
            }

            override fun onError(code: Int, error: String?) {
                callback?.onError(code, error)
            }
        })
    }

    private fun openApplet(context: Context, info: FinAppInfo, request: IFinAppletRequest, callback: FinCallback<String>?,
                           componentCallback: ComponentCallback?) {
        // The callback is parked under appId before the router runs, so a report can find it. A
        // second start of the same appId before the first one reports replaces the parked
        // callback.
        callback?.let { startCallbacks[info.appId] = it }
        // Only a LocalFinAppletRequest supplies an API white list; other requests pass null.
        FinAppAIDLRouter.openApplet(context, info, (request as? LocalFinAppletRequest)?.appApiWhiteList, null,
            request.isSingleTask(), request.isSingleProcess(), callback, componentCallback)
    }

    /**
     * Opens the given info directly, with no store lookup, white list or parked callback, so
     * onAppletInitComplete answers nothing for it.
     */
    fun startTrialAppDirectly(activity: Activity, info: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean) =
        FinAppAIDLRouter.openApplet(activity, info, null, null, isSingleTask, isSingleProcess, null)

    /**
     * Hands the callback to the router only; it is not parked in startCallbacks.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean, callback: FinCallback<*>?) =
        FinAppAIDLRouter.openApplet(context, appInfo, null, null, isSingleTask, isSingleProcess, callback)

    fun onAppletInitComplete(appId: String) {
        FLog.d(TAG, "onAppletInitComplete $appId")
        // Marks the release record as used, then answers the parked start callback once; a later
        // report for the same appId finds none.
        appletStore.markUsed(appId, FinAppletType.RELEASE)
        startCallbacks.remove(appId)?.onSuccess(null)
    }

    fun onAppletLoadFail(appId: String, errorCode: Int, errMsg: String) {
        FLog.d(TAG, "onAppletLoadFail $appId $errorCode $errMsg")
        // Removing before answering means each start callback hears success or failure at most
        // once.
        startCallbacks.remove(appId)?.onError(errorCode, errMsg)
    }

    /**
     * The short form always passes false for the batch flag.
     */
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) = downloadApplets(context, apiServer, appIds, false, callback)
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, isBatchDownloadApplets: Boolean, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) { storeRegistry.findStore(apiServer, callback)?.downloadApplets(context, appIds, true, callback) }
    /**
     * The query methods share one shape: they find the store for the request's apiServer, with
     * findStore also receiving the callback, and then ask its REST client. A missing store or
     * client ends the call there.
     */
    fun getBindApplets(request: FetchBindAppletRequest, callback: FinCallback<FetchBindAppletResponse>) { storeRegistry.findStore(request.apiServer, callback)?.getRestClient()?.getBindApplets(request, callback) }
    fun getFavoriteApplets(request: FavoriteAppletListRequest, callback: FinCallback<FavoriteAppletListResp>) { storeRegistry.findStore(request.apiServer, callback)?.getRestClient()?.getFavoriteApplets(request, callback) }
    fun searchApplets(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) { storeRegistry.findStore(request.apiServer, callback)?.getRestClient()?.searchApplets(request, callback) }
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) { storeRegistry.findStore(apiServer, callback)?.getRestClient()?.parseAppletInfoFromWXQrCode(qrCode, callback) }
    fun getApplet(appId: String, type: FinAppletType): FinApplet? = appletStore.getApplet(appId, type)
    /**
     * The store config comes from the store whose apiServer matches the applet's apiUrl. With no
     * such store, the info keeps what toFinAppInfo gave it.
     */
    fun getAppInfo(appId: String, type: FinAppletType, b: Boolean): FinAppInfo? = appletStore.getApplet(appId, type)?.let { a -> a.toFinAppInfo().also { i -> storeRegistry.findStoreByApiServer(a.apiUrl.orEmpty())?.let { i.finStoreConfig = it.getStoreConfig() } } }
    fun getUsedApplet(appId: String): FinApplet? = appletStore.getUsedApplet(appId)
    val usedApplets: List<FinApplet> get() = appletStore.usedApplets
    fun removeUsedApplet(appId: String) = appletStore.removeUsedApplet(appId)
    fun isUsedApplet(appId: String): Boolean = appletStore.isUsedApplet(appId)
    fun clearApplets() = appletStore.clearApplets()
    /**
     * Both folder paths default to the release version and are null when AppletStore returns no
     * folder for the applet.
     */
    fun getAppletUserDataPath(context: Context, appId: String, type: FinAppletType = FinAppletType.RELEASE): String? = appletStore.getAppletDir(context, appId, type, FinFilePathType.USR)?.absolutePath
    fun getAppletTempPath(context: Context, appId: String, type: FinAppletType = FinAppletType.RELEASE): String? = appletStore.getAppletDir(context, appId, type, FinFilePathType.TMP)?.absolutePath
    fun getAppletSourcePath(context: Context, appId: String): String? = appletStore.getSourceDir(context, appId)?.absolutePath
    /**
     * takeIf drops a file that does not exist, so a well-formed path to a missing file still gives
     * null. The next method skips that test and always uses the release version.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String, type: FinAppletType = FinAppletType.RELEASE): String? = appletStore.getFinFile(context, appId, type, filePath)?.takeIf { it.exists() }?.absolutePath
    fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, filePath: String): String? = appletStore.getFinFile(context, appId, FinAppletType.RELEASE, filePath)?.absolutePath
    /**
     * Delegates to AppletDirProvider, so the result is never null despite the nullable type.
     */
    fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String? = AppletDirProvider.generateFinFilePath(filePath, pathType)

    fun updateAppletId(codeId: String, appletId: String) {
        FLog.d(TAG, "updateAppletId $codeId -> $appletId")
    }

    companion object {
        private const val TAG = "FinAppManager"
    }
}
