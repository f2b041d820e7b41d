/*
 * Acts as the main-process front end of the applet SDK: most calls either forward to
 * FinAppClient.finAppManager (downloads, starts, file paths, used-applet records, searches) or
 * look up a running applet in ProcessRegistry and send work to its process through
 * FinAppAIDLRouter, turning the asynchronous answer into FinCallback success or error calls.
 * Cookie calls choose between the local CookieRemover, when the applet has no process, and a
 * permission-guarded broadcast, when it does. Every startApplet overload, and the QR-code start,
 * builds an IFinAppletRequest and funnels into the one overload that checks
 * FinAppClient.initSuccess first. The handler setters write into FinAppClient's shared fields.
 * Because finAppManager is nullable, delegating calls do nothing, or return null, false or an
 * empty list, when it is absent.
 */
package com.syvonix.lib.applet.sdk.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.ipc.CaptureCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.network.request.PrivacyRequestFactory
import com.syvonix.lib.applet.main.AppletLauncher
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.toMessage
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.webview.CookieRemover
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.api.IUserInfoHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.AppContextHolder
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ProcessUtils
import com.syvonix.lib.applet.utils.SdkManagerHolder
import com.google.gson.JsonObject

/**
 * Default implementation for [IAppletApiManager].
 */
class AppletApiManagerImpl() : IAppletApiManager {

    /**
     * Created on first cookie use only. setCookie and removeCookie use it when the applet has no
     * registered process, and removeAllCookies always uses it, so cookies in this process's
     * WebView store are the ones it touches.
     */
    private val cookieManager by lazy { CookieRemover() }

    /**
     * The checks here only log. Construction never fails, so an instance made before SDK init, or
     * outside the main process, still exists and its calls still run.
     */
    init {
        val application = FinAppClient.application
        if (application == null) {
            FLog.e(TAG, "use appletApiManager before please initialize SDK.")
        } else {
            // Reached only when FinAppClient.application is set. The process check needs that
            // Application, so before init only the first error is logged.
            if (!ProcessUtils.isMainProcess(application)) {
                FLog.e(TAG, "The appletApiManager api is limited to the main process")
            }
        }
    }

    /* ────────────── Applet lifecycle ────────────── */

    override fun clearApplets() {
        // Running applet processes are cleared first and the stored applets second. With a null
        // manager only the first step happens.
        finishAllRunningApplets()
        FinAppClient.finAppManager?.clearApplets()
    }

    override fun closeApplet(appId: String) {
        // An appId with no registered process is a no-op, and nothing reports that the applet was
        // not running.
        ProcessRegistry.findByAppId(appId)?.let { FinAppAIDLRouter.closeApplet(it) }
    }

    override fun closeApplets() {
        // Sends a close to each process currently in the registry. finishAllRunningApplets instead
        // goes through clearAllProcesses in one call.
        ProcessRegistry.allProcesses().forEach { FinAppAIDLRouter.closeApplet(it) }
    }

    override fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // Both download overloads hand the callback straight to the manager. If the manager is
        // null the callback is never invoked.
        FinAppClient.finAppManager?.downloadApplets(context, apiServer, appIds, callback)
    }

    override fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        isBatchDownloadApplets: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        FinAppClient.finAppManager?.downloadApplets(context, apiServer, appIds, isBatchDownloadApplets, callback)
    }

    override fun finishAllRunningApplets() {
        FinAppAIDLRouter.clearAllProcesses()
    }

    override fun finishRunningApplet(appId: String) {
        // Goes through removeAppProcess for one appId. clearApplets, removeUsedApplet and
        // removeAllCookies all reuse this method, so changing it changes all of them.
        FinAppAIDLRouter.removeAppProcess(appId)
    }

    /**
     * Each of these lookups returns null when no applet, or no matching process, is registered.
     */
    override fun getCurrentAppletId(): String? = ProcessRegistry.currentAppId()

    override fun getAppletActivityName(appId: String): String? =
        ProcessRegistry.findByAppId(appId)?.activityName

    override fun getFinAppProcessId(appId: String): Int? =
        ProcessRegistry.findByAppId(appId)?.processId

    override fun moveTaskToFront(appId: String) {
        // Any exception from the router is printed and swallowed, so the caller gets no signal
        // that the move failed.
        try {
            // The applet's process moves its own task to the front (AppletProcessCallback.moveTaskToFront).
            FinAppAIDLRouter.navigateBackApp(appId, appId, null)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun startComponent(activity: FragmentActivity, request: IFinAppletRequest, callback: ComponentCallback) {
        // Adapts the String result to ComponentCallback. The same ComponentCallback is also passed
        // as the last argument, so the manager receives it both wrapped and directly.
        FinAppClient.finAppManager?.startApplet(activity, request, object : FinSimpleCallback<String>() {
            override fun onSuccess(t: String) {
                callback.onSuccess(t)
            }

            override fun onError(code: Int, message: String) {
                callback.onError(code, message)
            }
        }, callback)
    }

    /* ────────────── Cookie / WebView ────────────── */

    override fun removeAllCookies(context: Context, appId: String) {
        // The process is looked up before cookies are removed or the applet finished, so the
        // branch below sees the registry as it was on entry.
        val processInfo = ProcessRegistry.findByAppId(appId)
        // The removal result is only logged. Nothing waits for it before the applet is finished
        // below.
        cookieManager.removeAllCookies { result ->
            FLog.d(TAG, "removeAllCookies:$result")
        }
        // Both branches finish the running applet. Only when there is no process record, or the
        // router cannot handle it, does the code also read the applet's store config and call
        // AppletLauncher.
        if (processInfo != null && FinAppAIDLRouter.canHandleProcess(processInfo)) {
            finishRunningApplet(appId)
        } else {
            finishRunningApplet(appId)
            val appInfo = FinAppClient.appletApiManager.getAppletInfo(appId)
            appInfo?.let {
                val finstoreConfig = it.finStoreConfig
                // The launch key is the MD5 of the store's apiServer with the appId appended. For
                // example, a digest "d41d" and appId "a1" give "d41da1". Without stored app info
                // no launch happens.
                val key = MD5Utils.md5(finstoreConfig.apiServer)
                AppletLauncher.launch(context, "$key${appId}")
            }
        }
    }

    override fun setCookie(context: Context, appId: String, url: String, cookie: String) {
        // With no process id, the cookie goes into this process's store. Otherwise the applet's
        // own process must set it, so an intent is sent whose action ends with the appId, e.g.
        // "ACTION_WEB_VIEW_SET_COOKIE.a1", and only receivers holding broadcastPermission get it.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.setCookie(url, cookie)
        } else {
            Intent("ACTION_WEB_VIEW_SET_COOKIE.$appId").let {
                it.putExtra("appId", appId)
                it.putExtra("url", url)
                it.putExtra("cookie", cookie)
                context.sendBroadcast(it, context.broadcastPermission())
            }
        }
    }

    override fun removeCookie(context: Context, appId: String, url: String) {
        // Same split as setCookie. The broadcast action is suffixed with the appId, so only the
        // matching applet's receiver reacts, and it carries no cookie extra.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.removeCookie(url)
        } else {
            Intent("ACTION_WEB_VIEW_REMOVE_COOKIE.$appId").let {
                it.putExtra("appId", appId)
                it.putExtra("url", url)
                context.sendBroadcast(it, context.broadcastPermission())
            }
        }
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String>) {
        // Only the current applet is asked. With none registered, the error is reported at once
        // and the router is never called.
        val appId = getCurrentAppletId()
        if (appId == null) {
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback.onError(13032, errMessage.toMessage())
            return
        }

        // runActionForSdkApi takes the action to run against the matched process, plus a trailing
        // lambda that runs instead when no process matches the appId.
        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.getCurrentWebViewUrl(process, object : AppletCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FLog.d(TAG, "getCurrentWebViewUserAgent:success : ${process.appId}")
                    val map = gSon.fromJson(result, JsonObject::class.java)
                    // The field is used only if it is a JSON primitive. {"userAgent":"UA"} yields
                    // "UA", while a missing field or {"userAgent":{}} yields onSuccess(null).
                    val userAgent = map.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString
                    callback.onSuccess(userAgent)
                }

                override fun onFail(code: Int, error: String?) {
                    FLog.d(TAG, "getCurrentWebViewUserAgent:fail : ${process.appId}")
                    callback.onError(code, error ?: "failed")
                }

                override fun onCancel() {
                    FLog.d(TAG, "getCurrentWebViewUserAgent:cancel : ${process.appId}")
                    val appContext = AppContextHolder.context
                    val errMessage = appContext?.getString(R.string.fin_applet_error_code_canceled) ?: ""
                    // A cancelled request is reported as error 9001, with the localized canceled
                    // text or an empty string if no context is held.
                    callback.onError(9001, errMessage)
                }
            })
        }) {
            // The applet was current when checked but no process matched by the time the router
            // looked, so the same no-process error is sent as above.
            FLog.d(TAG, "getCurrentWebViewUserAgent, no applet process matched! $appId")
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback.onError(13032, errMessage.toMessage())
        }
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String>) {
        // Same flow as getCurrentWebViewUserAgent, but reads the "url" field of the JSON answer
        // instead of "userAgent".
        val appId = getCurrentAppletId()
        if (appId == null) {
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback.onError(13032, errMessage.toMessage())
            return
        }

        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.getCurrentWebViewUrl(process, object : AppletCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FLog.d(TAG, "getCurrentWebViewURL:success : ${process.appId}")
                    val map = gSon.fromJson(result, JsonObject::class.java)
                    val url = map.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                    callback.onSuccess(url)
                }

                override fun onFail(code: Int, error: String?) {
                    FLog.d(TAG, "getCurrentWebViewURL:fail : ${process.appId}")
                    callback.onError(code, error ?: "failed")
                }

                override fun onCancel() {
                    FLog.d(TAG, "getCurrentWebViewURL:cancel : ${process.appId}")
                    val appContext = AppContextHolder.context
                    val errMessage = appContext?.getString(R.string.fin_applet_error_code_canceled) ?: ""
                    callback.onError(9001, errMessage)
                }
            })
        }) {
            FLog.d(TAG, "getCurrentWebViewURL, no applet process matched! $appId")
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback.onError(13032, errMessage.toMessage())
        }
    }

    override fun callJS(appId: String, funcName: String?, funcParams: String?, webViewId: Int, callback: FinCallback<String>) {
        // Calls the named JS function in the given WebView of the applet's process. A null result
        // reaches the caller as an empty string, not null.
        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.sendToWebJsBridge(process, funcName, funcParams, webViewId, object : AppletCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    callback.onSuccess(result ?: "")
                }

                override fun onFail(code: Int, error: String?) {
                    callback.onError(code, error ?: "callJS function failed!")
                }

                override fun onCancel() {
                    val appContext = AppContextHolder.context
                    val errMessage = appContext?.getString(R.string.fin_applet_error_code_canceled) ?: ""
                    callback.onError(9001, errMessage)
                }

            })
        }) {
            FLog.d(TAG, "callJS, no applet process matched! $appId")
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback.onError(13032, errMessage.toMessage())
        }
    }

    override fun callInAppletProcess(appId: String, name: String, params: String?, callback: FinCallback<String>?) {
        // The callback is optional: every outcome uses a null-checked call, so passing null makes
        // this fire-and-forget. Unlike callJS, a null result is passed through as null.
        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.callInAppletProcess(process, name, params, object : AppletCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FLog.d(TAG, "callInAppletProcess:success : ${process.appId}")
                    callback?.onSuccess(result)
                }

                override fun onFail(code: Int, error: String?) {
                    FLog.d(TAG, "callInAppletProcess:fail : ${process.appId}")
                    callback?.onError(code, error ?: "failure")
                }

                override fun onCancel() {
                    FLog.d(TAG, "callInAppletProcess:cancel : ${process.appId}")
                    val appContext = AppContextHolder.context
                    val errMessage = appContext?.getString(R.string.fin_applet_error_code_canceled) ?: ""
                    callback?.onError(9001, errMessage)
                }

            })
        }) {
            FLog.d(TAG, "callInAppletProcess, no applet process matched! $appId")
            val appContext = AppContextHolder.context
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process"
            callback?.onError(13032, errMessage.toMessage())
        }
    }

    override fun sendCustomEvent(appId: String, params: String) {
        // Fire-and-forget: the event is sent as "onCustomEvent" to the service-side JS bridge with
        // no WebView id, and every outcome, including no matching process, is only logged.
        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.sendToServiceJsBridge(process, "onCustomEvent", params, null, object : AppletCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FLog.d(TAG, "sendCustomEvent:success : ${process.appId}")
                }

                override fun onFail(code: Int, error: String?) {
                    FLog.d(TAG, "sendCustomEvent:fail : ${process.appId}")
                }

                override fun onCancel() {
                    FLog.d(TAG, "sendCustomEvent:cancel : ${process.appId}")
                }
            })
        }) {
            FLog.d(TAG, "sendCustomEvent, no applet process matched! $appId")
        }
    }

    override fun removeAllUsedApplets() {
        // Behaves exactly like clearApplets: running applets are finished, then stored applets are
        // cleared.
        clearApplets()
    }

    override fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>) {
        // Defaults to capturing the whole page.
        captureAppletPicture(appId, true, callback)
    }

    override fun captureAppletPicture(appId: String, snapShotWholePage: Boolean, callback: FinCallback<Bitmap>) {
        FinAppAIDLRouter.runActionForSdkApi(appId, { process ->
            FinAppAIDLRouter.capturePicture(process, snapShotWholePage, object : CaptureCallback.BitmapCallback2() {
                override fun onResult(result: Bitmap?) {
                    // A null bitmap from the applet's process becomes error 13031 with the
                    // capture-failed message, so callers never receive a null Bitmap.
                    if (result == null) {
                        val appContext = AppContextHolder.context
                        val errMessage = appContext?.getString(R.string.fin_applet_error_code_capture_bitmap_failed) ?: "Capture bitmap failed"
                        callback.onError(13031, errMessage)
                    } else {
                        callback.onSuccess(result)
                    }
                }
            })
        }) {
            FLog.d(TAG, "callJS, no applet process matched! $appId")
            val appContext = AppContextHolder.context
            // Here toMessage is applied only to the resource string. The plain fallback text is
            // passed as is.
            val errMessage = appContext?.getString(R.string.fin_applet_error_code_no_applet_process)?.toMessage() ?: "no applet process"
            callback.onError(13032, errMessage)
        }
    }

    override fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean, callback: FinCallback<*>?) {
        // Any host whose package name differs from the single hard-coded one gets
        // UnsupportedOperationException before anything is delegated.
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
        FinAppClient.finAppManager?.startAppletInAssets(context, appInfo, isSingleTask, isSingleProcess, callback)
    }

    override fun getAppletUserDataPath(context: Context, appId: String): String? {
        return FinAppClient.finAppManager?.getAppletUserDataPath(context, appId)
    }

    override fun getAppletUserDataPath(context: Context, appId: String, appletType: FinAppletType): String? {
        return FinAppClient.finAppManager?.getAppletUserDataPath(context, appId, appletType)
    }

    override fun getAppletTempPath(context: Context, appId: String): String? {
        // A blank appId, such as "" or "  ", returns null without asking the manager. The
        // appletType overload below has no such check.
        return if (appId.isBlank()) {
            null
        } else {
            FinAppClient.finAppManager?.getAppletTempPath(context, appId)
        }
    }

    override fun getAppletTempPath(context: Context, appId: String, appletType: FinAppletType): String? {
        return FinAppClient.finAppManager?.getAppletTempPath(context, appId, appletType)
    }

    override fun getAppletSourcePath(context: Context, appId: String): String? {
        // Blank appIds return null here as well, before the manager is consulted.
        return if (appId.isBlank()) {
            null
        } else {
            FinAppClient.finAppManager?.getAppletSourcePath(context, appId)
        }
    }

    override fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String? {
        return FinAppClient.finAppManager?.getFinFileAbsolutePath(context, appId, filePath)
    }

    override fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String, finAppletType: FinAppletType): String? {
        return FinAppClient.finAppManager?.getFinFileAbsolutePath(context, appId, filePath, finAppletType)
    }

    override fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, filePath: String): String? {
        return FinAppClient.finAppManager?.getFinFileAbsolutePathCanNoExist(context, appId, filePath)
    }

    override fun getUsedApplet(appId: String): FinApplet? {
        return FinAppClient.finAppManager?.getUsedApplet(appId)
    }

    override fun getUsedApplets(): List<FinApplet> {
        // A missing manager yields an empty list rather than null.
        return FinAppClient.finAppManager?.usedApplets ?: emptyList()
    }

    override fun removeUsedApplet(appId: String) {
        // The running process is finished before the used-applet record is removed.
        finishRunningApplet(appId)
        FinAppClient.finAppManager?.removeUsedApplet(appId)
    }

    override fun isUsedApplet(appId: String): Boolean {
        return FinAppClient.finAppManager?.isUsedApplet(appId) ?: false
    }

    override fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String? {
        return FinAppClient.finAppManager?.generateFinFilePath(filePath, pathType)
    }

    override fun setAppletOpenTypeHandler(appletOpenTypeHandler: IAppletOpenTypeHandler) {
        // This and the setters below each replace one shared field on FinAppClient, so the most
        // recent call wins and earlier handlers are dropped.
        FinAppClient.appletOpenTypeHandler = appletOpenTypeHandler
    }

    override fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback) {
        FinAppClient.appletLifecycleCallback = appletLifecycleCallback
    }

    override fun setAppletLifecycleObserver(appletLifecycleObserver: IAppletLifecycleObserver) {
        FinAppClient.appletLifecycleObserver = appletLifecycleObserver
    }

    override fun setAppletHandler(appletHandler: IAppletHandler) {
        FinAppClient.appletHandler = appletHandler
    }

    override fun setUserInfoHandler(userInfoHandler: IUserInfoHandler) {
        FinAppClient.userInfoHandler = userInfoHandler
    }

    override fun setAppletSessionCallback(appletSessionCallback: IAppletApiManager.AppletSessionCallback) {
        FinAppClient.appletSessionCallback = appletSessionCallback
    }

    override fun setAppletProcessCallHandler(appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler) {
        FinAppClient.appletProcessCallHandler = appletProcessCallHandler
    }

    override fun setActivityTransitionAnim(anim: Anim) {
        // Fully qualified because an unqualified call would resolve to this member method and call
        // itself forever, not the top-level anim function.
        com.syvonix.lib.applet.anim.setActivityTransitionAnim(anim)
    }

    override fun originTextWithToken(token: String): String {
        var decodeToken = token
        // Tokens given with or without the prefix are accepted: a missing prefix is added, so "x"
        // and the prefixed "x" decode the same way.
        if (!token.startsWith("__&SM&__")) {
            decodeToken = "__&SM&__" + token
        }

        // Worked example: a decoded "1&abc&123" becomes "abc&123" after substringAfter("1&") and
        // "abc" after substringBeforeLast("&"). A value that itself contains "&", as in
        // "1&a&b&123", keeps it and comes back as "a&b".
        val result = SdkManagerHolder.getSdkManager().decodeContentBySM(decodeToken)

        //返回的是，ver&value&createTime的形式，只需要获取中间的数据
        return result.substringAfter("1&").substringBeforeLast("&")
    }

    override fun generateTokenWithOriginText(originText: String): String {
        // Produces the layout that originTextWithToken strips: originText "abc" at millisecond 123
        // becomes "1&abc&123" before encoding, so two tokens for the same text differ by their
        // timestamp.
        val version = 1
        val generateSecret = "$version&$originText&${System.currentTimeMillis()}"
        return SdkManagerHolder.getSdkManager().encodeContentBySM(generateSecret)
    }

    /* ────────────── Start applet ────────────── */

    /**
     * Start an applet.
     * @param context The application context.
     * @param appId The applet id.
     * @param finCallback The callback for startApplet.
     */
    override fun startApplet(context: Context, appId: String, finCallback: FinCallback<*>?) {
        // Generic types are erased at runtime, so this cast succeeds for any FinCallback and gives
        // null only when finCallback is null. The callback is then handed results as Strings.
        startApplet(context, IFinAppletRequest.fromAppId(appId), finCallback as? FinCallback<String>?)
    }

    /**
     * Start an applet.
     * @param context The application context.
     * @param appId The applet id.
     * @param startParams The start params for applet.
     * @param finCallback The callback for startApplet.
     */
    override fun startApplet(
        context: Context,
        appId: String,
        startParams: MutableMap<String, String>,
        finCallback: FinCallback<*>?
    ) {
        // The String map goes straight into the request. Only the appId and start params are set.
        startApplet(context, IFinAppletRequest.fromAppId(appId).setStartParams(startParams), finCallback as? FinCallback<String>?)
    }

    /**
     * Start an applet.
     * @param context The application context.
     * @param appId The applet id.
     * @param sequence Specify the sequence of version to start
     * @param startParams The start params for applet.
     * @param finCallback The callback for startApplet.
     */
    override fun startApplet(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        finCallback: FinCallback<*>?
    ) {
        // Adds the version sequence to the request. The request comes from the appId alone, so the
        // store is left to the request's defaults.
        startApplet(context,
            IFinAppletRequest.fromAppId(appId).setSequence(sequence).setStartParams(startParams), finCallback as? FinCallback<String>?)
    }

    /**
     * Start an applet.
     * @param context The application context.
     * @param apiServer The applet server.
     * @param appId The applet id.
     * @param sequence Specify the sequence of version to start
     * @param startParams The start params for applet.
     * @param finCallback The callback for startApplet.
     */
    override fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        finCallback: FinCallback<*>?
    ) {
        // Same as the previous overload, but the request is tied to the given apiServer.
        startApplet(context,
            IFinAppletRequest.fromAppId(apiServer, appId).setSequence(sequence).setStartParams(startParams), finCallback as? FinCallback<String>?)
    }

    /**
     * Start an applet.
     * @param context The application context.
     * @param apiServer The applet server.
     * @param appId The applet id.
     * @param startParams The start params for applet.
     * @param offlineLibraryPath The library path used for offline access.
     * @param offlineAppletPath The applet path used for offline access.
     * @param finCallback The callback for startApplet.
     */
    override fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        finCallback: FinCallback<*>?
    ) {
        // The offline library and applet paths are set on the request alongside the server, appId
        // and start params.
        val ifr = IFinAppletRequest.fromAppId(apiServer, appId)
            .setStartParams(startParams)
            .setOfflineParams(offlineLibraryPath, offlineAppletPath)
        startApplet(context, ifr, finCallback as? FinCallback<String>?)
    }

    /**
     * Start an encrypt applet.
     * @param context The application context.
     * @param startAppletDecryptRequest The encrypt request params for applet.
     * @param finCallback The callback for startApplet.
     */
     override fun startApplet(
         context: Context,
         startAppletDecryptRequest: StartAppletDecryptRequest,
         finCallback: FinCallback<*>?
     ) {
         // Only the info string of the decrypt request is used to build the request.
         startApplet(context, IFinAppletRequest.fromDecrypt(startAppletDecryptRequest.info), finCallback as? FinCallback<String>?)
     }

    /**
     * Open a local applet
     * @param context The application context.
     * @param appId The applet id.
     * @param appVersion The applet version of local applet.
     * @param appTitle The applet name when show.
     * @param appAvatar The applet logo when show.
     * @param startParams The start params for applet.
     * @param frameworkPath The frameworkPath of local applet.
     * @param frameworkUseCache Whether to use cache of framework zip.
     * @param appletPath The appletPath of local applet.
     * @param appletPassword The password of local applet.
     * @param appletUseCache Whether to use cache of applet zip.
     * @param avatarBitmap The Bitmap of avatar.
     * @param finCallback The callback for startApplet.
     */
    override fun startLocalApplet(
        context: Context,
        appId: String,
        appVersion: String?,
        appTitle: String?,
        appAvatar: String?,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        startParams: FinAppInfo.StartParams?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String,
        appletPassword: String,
        appletUseCache: Boolean,
        avatarBitmap: Bitmap?,
        appApiWhiteList: MutableList<String>?,
        finCallback: FinCallback<*>?
    ) {
        // The first argument to fromLocal is passed as null. The rest of the chain fills in the
        // local framework and applet zip details.
        val ifr = IFinAppletRequest.fromLocal(
            null,
            appId,
            appVersion,
            appTitle,
            appAvatar,
            startParams,
            frameworkPath
        ).appRuntimeDomain(appRuntimeDomain)
            .packages(packages)
            .frameworkUseCache(frameworkUseCache)
            .applet(appletPath, appletPassword, appletUseCache)
        // The avatar is set only when a bitmap is given, while the API whitelist is always set,
        // even when it is null.
        if (avatarBitmap != null) ifr.avatarBitmap(avatarBitmap)
        ifr.extApiWhiteList(appApiWhiteList)

        startApplet(context, ifr, finCallback as? FinCallback<String>?)
    }

    /** Open a local applet
     *  @param context The application context.
     *  @param appId The applet id.
     *  @param appVersion The applet version of local applet.
     *  @param appTitle The applet name when show.
     *  @param appAvatar The applet logo when show.
     *  @param startParams The start params for applet.
     *  @param frameworkPath The frameworkPath of local applet.
     *  @param frameworkUseCache Whether to use cache of framework zip.
     *  @param avatarBitmap The Bitmap of avatar.
     *  @param finCallback The callback for startApplet.
     */
    override fun startLocalApplet(
            context: Context,
            appId: String,
            appVersion: String?,
            appTitle: String?,
            appAvatar: String?,
            appRuntimeDomain: AppRuntimeDomain?,
            packages: List<Package>?,
            startParams: FinAppInfo.StartParams?,
            frameworkPath: String,
            frameworkUseCache: Boolean,
            avatarBitmap: Bitmap?,
            appApiWhiteList: MutableList<String>?,
            finCallback: FinCallback<*>?
    ) {
        // Same as the previous overload minus the applet(path, password, cache) step, so the
        // request carries only the framework path.
        val ifr = IFinAppletRequest.fromLocal(
                null,
                appId,
                appVersion,
                appTitle,
                appAvatar,
                startParams,
                frameworkPath
        ).appRuntimeDomain(appRuntimeDomain)
                .packages(packages)
                .frameworkUseCache(frameworkUseCache)
        if (avatarBitmap != null) ifr.avatarBitmap(avatarBitmap)
        ifr.extApiWhiteList(appApiWhiteList)

        startApplet(context, ifr, finCallback as? FinCallback<String>?)
    }

    override fun startApplet(context: Context, request: IFinAppletRequest, finCallback: FinCallback<String>?) {
        // This is the single gate for every start path. Before SDK init succeeds, callers get
        // error 11012 with the not-initialized message and nothing is started.
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            finCallback?.onError(11012, getLocalResString(context, R.string.fin_applet_error_code_sdk_not_init))
            return
        }

        // If init succeeded but finAppManager is null, nothing runs and the callback is never
        // called.
        FinAppClient.finAppManager?.startApplet(context, request, finCallback)
    }

    /**
     * start an applet by QR code.
     * @param context The application context.
     * @param qrCode  QR code of an applet in string format.
     */
    override fun startAppletByQrcode(context: Context, qrCode: String, finCallback: FinCallback<String>?) {
        // The QR string becomes the request as is and follows the same init check as every other
        // start.
        startApplet(context, IFinAppletRequest.fromQrCode(qrCode), finCallback)
    }

    override fun sendCustomEvent(context: Context, params: String) {
        // Unlike the appId overload, this broadcast is not scoped to one applet: any receiver of
        // this action that holds broadcastPermission gets the event.
        val intent = Intent("ACTION_SEND_TO_SERVICE_JS_BRIDGE")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    override fun getBindApplets(
        fetchBindAppletRequest: FetchBindAppletRequest,
        callback: FinCallback<FetchBindAppletResponse>
    ) {
        FinAppClient.finAppManager?.getBindApplets(fetchBindAppletRequest, callback)
    }

    override fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        FinAppClient.finAppManager?.parseAppletInfoFromWXQrCode(qrCode, apiServer, callback)
    }

    override fun getPrivacyInfo(context: Context, apiServer: String, appId: String, callback: FinSimpleCallback<PrivacyInfo>) {
        // The store config is picked by exact apiServer match. The plain let, not ?.let, lets the
        // null case reach the mismatch branch below.
        FinAppClient.finAppConfig?.finStoreConfigs?.find { it.apiServer == apiServer }.let { finStoreConfig ->
            if (finStoreConfig != null) {
                PrivacyRequestFactory.create()
                    .getPrivacyInfo(gSon.toJson(finStoreConfig), appId).enqueue(object : HttpCallback<ApiResponse<PrivacyInfoRest>> {

                        override fun onFailure(call: HttpCall<ApiResponse<PrivacyInfoRest>>, t: Throwable) {
                            // Transport failures become error 12000 with the network-error
                            // message. The throwable itself is only logged.
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            callback.onError(12000, getLocalResString(context, R.string.fin_applet_error_code_net_work_error))
                        }

                        override fun onResponse(
                            call: HttpCall<ApiResponse<PrivacyInfoRest>>,
                            response: HttpResponse<ApiResponse<PrivacyInfoRest>>
                        ) {
                            // On HTTP success, missing data fields default to "" and the update
                            // time to 0L. The default privacy name always comes from a local
                            // string resource, not from the server.
                            if (response.isSuccessful) {
                                val apiResponse = response.body() as ApiResponse<PrivacyInfoRest>
                                val privacyInfo = PrivacyInfo()
                                privacyInfo.defaultPrivacyName = context.getString(R.string.fin_applet_privacy_protect_guide)
                                privacyInfo.defaultPrivacyContent = apiResponse.data?.htmlStr ?: ""
                                privacyInfo.customPrivacyName = apiResponse.data?.customDocName ?: ""
                                privacyInfo.customPrivacyUrl = apiResponse.data?.customDocUrl ?: ""
                                privacyInfo.updateTime = apiResponse.data?.updateTime ?: 0L
                                callback.onSuccess(privacyInfo)

                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                // Non-success responses are converted by ApiError, and the caller
                                // gets its localized code and message.
                                val error = ApiError.convert(response)
                                val t =
                                    if (!error.errorMsg.isNullOrBlank()) error.errorMsg else error.bodyError
                                Throwable(t)

                                if (error != null) {
                                    callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                                } else {
                                    callback.onError(
                                        12000,
                                        getLocalResString(context, R.string.fin_applet_error_code_net_work_error)
                                    )
                                }
                            }
                        }
                    })

            } else {
                // No store configured for apiServer, so no request is sent and the caller gets
                // 11002 with the server-mismatch message.
                callback.onError(11002, getLocalResString(context, R.string.fin_applet_applet_api_server_mismatched_message))
            }
        }
    }

    override fun getFavoriteApplets(
        favoriteAppletListRequest: FavoriteAppletListRequest,
        callback: FinCallback<FavoriteAppletListResp>
    ) {
        FinAppClient.finAppManager?.getFavoriteApplets(favoriteAppletListRequest, callback)
    }

    override fun searchApplet(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        FinAppClient.finAppManager?.searchApplets(searchAppletRequest, callback)
    }

    override fun getAppletInfo(appId: String): FinAppInfo? {
        // Defaults to the RELEASE applet type. The two-argument overload below lets the caller
        // pick the type.
        return FinAppClient.finAppManager?.getAppInfo(appId, FinAppletType.RELEASE, true)
    }

    override fun getAppletInfo(appId: String, appType: FinAppletType): FinAppInfo? {
        return FinAppClient.finAppManager?.getAppInfo(appId, appType, true)
    }

    /**
     * 获取当前正在运行中的小程序信息，要获取信息必须先调用startApplet方法才有信息
     */
    override fun getAppletInfoFromRunning(appId: String): FinAppInfo? {
        return try {
            // The router returns the process's app info as JSON, which is parsed into FinAppInfo.
            // Any failure, in lookup or parsing, is printed and turned into null.
            val appInfo = FinAppAIDLRouter.getProcessInfo(appId)
            gSon.fromJson(appInfo, FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun openPrivacyManage(context: Context) {
        // Opens the scope management screen with no extras. The overload below adds the config as
        // a JSON "config" extra.
        context.startActivity(context.createIntent(AppletScopeManageActivity::class.java))
    }

    override fun openPrivacyManage(context: Context, config: AppletScopeManagerConfig) {
        context.startActivity(
            context.createIntent(
                AppletScopeManageActivity::class.java,
                "config" to gSon.toJson(config)
            )
        )
    }

    /**
     * Holds only the log tag used by every FLog call here.
     */
    companion object {
        private const val TAG = "AppletApiManagerImpl"
    }

}
