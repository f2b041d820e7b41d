package com.syvonix.lib.applet.sdk.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletCallback.ApiCallback
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.network.request.PrivacyRequestFactory
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.ext.toMessage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler
import com.syvonix.lib.applet.utils.AppContextHolder
import com.google.gson.JsonObject

internal class AppletProcessApiManagerImpl(private val appId: String) : IAppletProcessApiManager {

    /**
     * The cast allows null, so a missing activity yields null, but a registered activity of
     * another type would throw ClassCastException.
     */
    private fun getHomeActivity(): FinAppHomeActivity? {
        return FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?
    }

    /**
     * Stored on the shared FinAppProcessClient, so the most recent call replaces any earlier
     * handler, whatever appId this manager was built for.
     */
    override fun setAppletProcessHandler(appletProcessHandler: IAppletProcessHandler) {
        FinAppProcessClient.appletProcessHandler = appletProcessHandler
    }

    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        FinAppProcessClient.mainProcessCallHandler = mainProcessCallHandler
    }

    /**
     * When there is no activity or host, the request is dropped and the callback is never invoked.
     */
    override fun callInMainProcess(name: String, params: String?, callback: FinCallback<String>?) {
        val api = CallInMainProcessCallback(callback)
        getHomeActivity()?.appHost?.callInMainProcess(name, params, api)
    }

    /**
     * The appId parameter shadows the constructor field, so the activity captured is the one for
     * the argument, not this manager's applet.
     */
    override fun captureAppletPicture(appId: String, snapShotWholePage: Boolean, callback: FinCallback<Bitmap?>) {
        // One failure path serves both a missing activity and a null bitmap; it falls back to an
        // English message when no application context is held.
        val fail = {
            callback.onError(
                13031,
                AppContextHolder.context?.getString(R.string.fin_applet_error_code_capture_bitmap_failed) ?: "Capture bitmap failed")
        }
        val activity = FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
        if (activity == null) {
            fail()
        } else {
            activity.appHost.capturePicture(snapShotWholePage) {
                if (it == null) {
                    fail()
                } else {
                    callback.onSuccess(it)
                }
            }
        }
    }

    /**
     * Read again on each access, so it follows the current host and becomes null once the activity
     * is gone.
     */
    override val appletInfo get() = getHomeActivity()?.appHost?.finAppInfo

    override fun getFinFileAbsolutePath(finFilePath: String): String? {
        val finAppInfo = appletInfo
        if (finAppInfo == null) {
            FLog.d(TAG, "getFinFileAbsolutePath finAppInfo is null")
            return null
        }
        if (finFilePath.startsWith("finfile://usr/").not() &&
            finFilePath.startsWith("finfile://tmp_").not() &&
            finFilePath.startsWith("finfile://store_").not()
        ) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }

        //1.通过finFilePath获取文件路径 todo 还没有校验文件路径有效性
        val subName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }
        FLog.d(TAG, "getFinFileAbsolutePath subName:$subName")

        if (TextUtils.isEmpty(subName)) {
            return null
        }
        if (subName.split('/').any { it == ".." }) {
            FLog.d(TAG, "getFinFileAbsolutePath finFilePath invalid")
            return null
        }

        //2.获取文件夹名称
        val storeName = finAppInfo.finStoreConfig.storeName
        val frameworkVersion = finAppInfo.frameworkVersion
        // The activity is fetched separately from appletInfo, so it can disappear between the two
        // reads; that case also returns null.
        val finAppHomeActivity = getHomeActivity()
        if (finAppHomeActivity == null) {
            FLog.d(TAG, "finAppHomeActivity is null")
            return null
        }
        // The choice repeats the prefix test above, so the else branch is reached only by store_
        // paths.
        val dirProvider = if (finFilePath.startsWith("finfile://usr/")) {
            AppletUsrDirProvider(finAppHomeActivity, storeName, frameworkVersion, appId)
        } else if (finFilePath.startsWith("finfile://tmp_")) {
            AppletTempDirProvider(finAppHomeActivity, storeName, frameworkVersion, appId)
        } else {
            AppletStoreDirProvider(finAppHomeActivity, storeName, frameworkVersion, appId)
        }

        //3.获取文件夹绝对路径
        val filePath = dirProvider.getFileCompat(subName).absolutePath
        if (TextUtils.isEmpty(filePath)) {
            FLog.d(TAG, "getFinFileAbsolutePath filePath is empty")
            return null
        }
        return filePath
    }

    override fun getPrivacyInfo(context: Context, callback: FinSimpleCallback<PrivacyInfo>) {
        val appInfo = appletInfo
        if (appInfo == null) {
            callback.onError(13025, context.getLocalResString(R.string.fin_applet_app_info_is_empty).toMessage())
            return
        }
        // The store config is serialized to JSON and sent with appId; the result arrives
        // asynchronously through enqueue.
        val call = PrivacyRequestFactory.create().getPrivacyInfo(gSon.toJson(appInfo.finStoreConfig), appId)
        // The same callback fills both the success and error roles, and the same context is passed
        // as both context arguments.
        call.enqueue(PrivacyInfoRequestCallback(appInfo, context, callback, callback, context))
    }

    override val currentAppletId: String?
        get() = getHomeActivity()?.appHost?.appId

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        val host = getHomeActivity()?.appHost
        if (host != null) {
            // The URL and user-agent getters read the same info JSON; a missing key or a
            // non-primitive value leads to onSuccess(null), not an error.
            host.getWebViewInfo(ValueCallback {
                val data = gSon.fromJson(it, JsonObject::class.java)
                callback.onSuccess(data.get("url")?.takeIf { element -> element.isJsonPrimitive }?.asString)
            })
        } else {
            // The host is null here, so the activity is usually null too, and the English literal
            // then becomes the message.
            callback.onError(13032, (getHomeActivity()?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process").toMessage())
        }
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        val host = getHomeActivity()?.appHost
        if (host != null) {
            host.getWebViewInfo(ValueCallback {
                val data = gSon.fromJson(it, JsonObject::class.java)
                callback.onSuccess(data.get("userAgent")?.takeIf { element -> element.isJsonPrimitive }?.asString)
            })
        } else {
            callback.onError(13032, (getHomeActivity()?.getString(R.string.fin_applet_error_code_no_applet_process) ?: "no applet process").toMessage())
        }
    }


    /**
     * Sent as a broadcast with the action the JS bridge service listens for; only receivers
     * holding broadcastPermission() get it, and nothing is sent without an activity.
     */
    override fun sendCustomEvent(params: String) {
        val intent = Intent("ACTION_SEND_TO_SERVICE_JS_BRIDGE")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        val activity = getHomeActivity()
        activity?.sendBroadcast(intent, activity.broadcastPermission())
    }

    companion object {
        private const val TAG = "AppletProcessApiManagerImpl"
    }

    /**
     * Changes the host's config in place and then redraws. If uiConfig is null the assignment is
     * skipped, but updateFloatWindow still runs.
     */
    override fun updateFloatWindowConfig(floatWindowConfig: FinAppConfig.UIConfig.FloatWindowConfig) {
        getHomeActivity()?.appHost?.apply {
            finAppConfig.uiConfig?.floatWindowConfig = floatWindowConfig
            updateFloatWindow()
        }
    }

    /**
     * Adapts the IPC ApiCallback to an optional FinCallback; with a null callback every outcome
     * does nothing.
     */
    internal class CallInMainProcessCallback(private val callback: FinCallback<String>?) : ApiCallback() {

        override fun onError(code: Int, message: String?) {
            callback?.onError(code, message.toErrorMessage())
        }

        override fun onSuccess(data: String) {
            callback?.onSuccess(data)
        }

        /**
         * Cancellation is reported as an error with code 9001, with an empty message when no
         * application context is available.
         */
        override fun onCancel() {
            if (callback != null) {
                val context = AppContextHolder.context
                callback.onError(9001, context?.getString(R.string.fin_applet_error_code_canceled) ?: "")
            }
        }
    }

    /**
     * Builds a PrivacyInfo from the privacy REST response, or maps a failure to a localized error
     * code and message.
     */
    internal class PrivacyInfoRequestCallback(
        private val appInfo: FinAppInfo,
        private val context: Context,
        private val successCallback: FinSimpleCallback<PrivacyInfo>,
        private val errorCallback: FinSimpleCallback<PrivacyInfo>,
        private val localContext: Context
    ) : HttpCallback<ApiResponse<PrivacyInfoRest>> {

        /**
         * Transport failures are only logged; the caller always gets code 12000 with the localized
         * network-error text.
         */
        override fun onFailure(call: HttpCall<ApiResponse<PrivacyInfoRest>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
            errorCallback.onError(12000, localContext.getLocalResString(R.string.fin_applet_error_code_net_work_error))
        }

        override fun onResponse(call: HttpCall<ApiResponse<PrivacyInfoRest>>, response: HttpResponse<ApiResponse<PrivacyInfoRest>>) {
            // Any 2xx status counts as success. Missing data fields default to empty strings and
            // an update time of 0, so a body with null data still produces a PrivacyInfo.
            if (response.isSuccessful()) {
                val body = response.body() as ApiResponse<PrivacyInfoRest>
                val privacyInfo = PrivacyInfo()
                // The name is the app title joined directly to the guide string, so "Demo" plus
                // the guide text gives one string with no separator.
                privacyInfo.defaultPrivacyName = appInfo.appTitle + context.getString(R.string.fin_applet_privacy_protect_guide)
                privacyInfo.defaultPrivacyContent = body.data?.htmlStr ?: ""
                privacyInfo.customPrivacyName = body.data?.customDocName ?: ""
                privacyInfo.customPrivacyUrl = body.data?.customDocUrl ?: ""
                privacyInfo.updateTime = body.data?.updateTime ?: 0L
                successCallback.onSuccess(privacyInfo)
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                // Non-2xx responses are parsed by ApiError, and its code and message are localized
                // through localContext before being reported.
                val apiError = ApiError.convert(response)
                Throwable(apiError.errorMsg.ifBlank { apiError.bodyError })
                if (apiError != null) {
                    val errorCode: Int = apiError.getErrorLocalCode(localContext)
                    val errorInfo: String = apiError.getErrorMsg(localContext)
                    errorCallback.onError(errorCode, errorInfo)
                } else {
                    errorCallback.onError(12000, localContext.getLocalResString(R.string.fin_applet_error_code_net_work_error))
                }
            }
        }
    }
}
