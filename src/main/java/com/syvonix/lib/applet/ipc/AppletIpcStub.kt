/*
 * Serves the main-process side of the AIDL interface that applet processes call into, relaying
 * each call to host-side handlers, lifecycle listeners, the process registry or the event recorder
 * held by FinAppClient. Calls that can be answered by either handler try appletOpenTypeHandler
 * first and fall back to appletHandler, adapting results back onto the caller's AppletCallback.
 * Lifecycle calls keep ProcessRegistry and the activeApplets set current; a pause that empties the
 * set posts a runnable that starts ForegroundService five seconds later, while resume or process
 * creation cancels that runnable and stops the service, all only when the config enables
 * foreground-service mode. Launch calls build an IFinAppletRequest with process and task modes and
 * hand it to finAppManager or a local-interface handler. Statistics calls replace null strings
 * with empty ones before passing them to eventRecorder.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.Navigator
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.asyncExecutor
import com.syvonix.lib.applet.modules.ext.normalizePath
import com.syvonix.lib.applet.modules.ext.trimPath
import com.syvonix.lib.applet.modules.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.modules.performance.MainProcessPerformanceManagerImpl
import com.syvonix.lib.applet.modules.service.ForegroundService
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.utils.AppContextHolder
import com.google.gson.Gson
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Binder stub whose overrides run on binder threads when called from another process; the
 * FinAppAIDLService it wraps supplies the Context for launches and the callback registration used
 * by registerListener and unregisterListener.
 */
class AppletIpcStub(val service: FinAppAIDLService) : IFinAppAidlServer.Stub() {

    /**
     * One lazily built Gson instance is shared by every JSON conversion in this class.
     */
    private val gson by lazy { Gson() }
    /**
     * Bound to the main looper so the delayed runnable runs on the main thread; postDelayed and
     * removeCallbacks must use this same Handler for a cancel to find the posted runnable.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Held in a lazy property so every post and every removeCallbacks use the same Runnable
     * instance, since Handler matches callbacks by identity. It checks the set again when it runs,
     * because an onResume during the delay may have refilled it, and only then starts
     * ForegroundService.
     */
    private val stopServiceRunnable by lazy {
        Runnable {
            if (synchronized(activeApplets) { activeApplets.isEmpty() }) {
                val config = FinAppClient.finAppConfig
                if (config?.foregroundServiceConfig?.runWithForegroundService == true) {
                    ForegroundService.start(service.applicationContext)
                }
            }
        }
    }
    /**
     * Insertion-ordered set of app ids marked active by onResume. Scheduling of the
     * delayed runnable depends only on whether this set is empty.
     */
    private val activeApplets = LinkedHashSet<String>()

    /**
     * Cancels every pending instance of the delayed runnable before stopping the service, so a
     * runnable already queued cannot start the service again right after this stop. A null config
     * or a flag other than true skips both steps.
     */
    private fun stopForegroundService() {
        val config = FinAppClient.finAppConfig
        if (config?.foregroundServiceConfig?.runWithForegroundService == true) {
            handler.removeCallbacks(stopServiceRunnable)
            ForegroundService.stop(service.applicationContext)
        }
    }

    /**
     * Posts only when no applet is active. Example: resume "a" then pause "a" leaves the set empty
     * and posts the runnable for 5000 ms; a resume of "b" within those 5 s calls
     * stopForegroundService, which removes it. Two empty-set pauses queue the runnable twice, and
     * one removeCallbacks clears both.
     */
    private fun scheduleForegroundStop() {
        if (synchronized(activeApplets) { activeApplets.isEmpty() }) {
            val config = FinAppClient.finAppConfig
            if (config?.foregroundServiceConfig?.runWithForegroundService == true) {
                handler.postDelayed(stopServiceRunnable, 5000)
            }
        }
    }

    /**
     * Sends one init-complete event to three receivers; finAppManager and appletLifecycleObserver
     * are optional and are skipped when null.
     */
    override fun onInitComplete(appId: String) {
        FinAppClient.finAppManager?.onAppletInitComplete(appId)
        FinAppClient.appletLifecycleCallback.onInitComplete(appId)
        FinAppClient.appletLifecycleObserver?.onInitCompletion(appId)
    }

    /**
     * Prefers appletOpenTypeHandler; the ?: false covers a null result from the safe call, so the
     * method still returns a Boolean.
     */
    override fun contact(json: String?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.contact(JSONObject(json ?: "")) ?: false
        } else {
            FinAppClient.appletHandler.contact(JSONObject(json ?: ""))
        }
    }

    /**
     * The router and registry learn of the new process before the host's onCreate callback fires.
     * A new process also cancels any pending runnable and stops the foreground service.
     */
    override fun onProcessCreated(finAppProcess: FinAppProcess) {
        FinAppAIDLRouter.onFinAppProcessAvailable(finAppProcess)
        ProcessRegistry.register(finAppProcess)
        FinAppClient.appletLifecycleCallback.onCreate(finAppProcess.appId)
        stopForegroundService()
    }

    /**
     * A null bundle is replaced with a fresh empty Bundle, so the handler always receives a
     * non-null one.
     */
    override fun feedback(bundle: Bundle?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.feedback(bundle ?: Bundle()) ?: false
        } else {
            FinAppClient.appletHandler.feedback(bundle ?: Bundle())
        }
    }

    /**
     * A null appId is ignored without forwarding anything.
     */
    override fun finishRunningApplet(appId: String?) {
        appId?.let {
            FinAppClient.appletApiManager.finishRunningApplet(it)
        }
    }

    override fun onAppletSessionInvalid(appId: String) {
        FinAppClient.appletSessionCallback?.onAppletSessionInvalid(appId)
    }

    override fun getWebViewCookie(appId: String): Map<String, String?>? {
        return FinAppClient.appletHandler.getWebViewCookie(appId)
    }

    override fun onClose(appId: String) {
        FinAppClient.appletLifecycleObserver?.onClose(appId)
    }

    override fun onStop(appId: String) {
        FinAppClient.appletLifecycleCallback.onStop(appId)
    }

    /**
     * Same handler choice as contact: the open-type handler when set, else appletHandler; its null
     * result becomes false.
     */
    override fun launchApp(appParameter: String?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.launchApp(appParameter) ?: false
        } else {
            FinAppClient.appletHandler.launchApp(appParameter)
        }
    }

    override fun onActive(appId: String) {
        FinAppClient.appletLifecycleObserver?.onActive(appId)
    }

    override fun onInActive(appId: String) {
        FinAppClient.appletLifecycleObserver?.onInActive(appId)
    }

    override fun onNavigationBarCloseButtonClicked(appletId: String) {
        service.asyncExecutor {
            FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(appletId)
        }
    }

    override fun removeUsedApplet(appId: String) {
        FinAppClient.appletApiManager.removeUsedApplet(appId)
    }

    override fun onStart(appId: String) {
        FinAppClient.appletLifecycleCallback.onStart(appId)
    }

    /**
     * Removes this id and then prunes every id whose process ProcessRegistry no longer knows.
     * Example: set {a, b}, b's process already destroyed; onPause("a") removes a, prunes b, leaves
     * the set empty, and scheduleForegroundStop posts the runnable.
     */
    override fun onPause(appId: String) {
        synchronized(activeApplets) {
            activeApplets.remove(appId)
            activeApplets.removeAll { ProcessRegistry.find(it) == null }
        }
        FinAppClient.appletLifecycleCallback.onPause(appId)
        scheduleForegroundStop()
    }

    /**
     * Adding an id that is already present leaves the set unchanged. After the registry and the
     * host callback are updated, any pending delayed runnable is cancelled and the service is
     * stopped.
     */
    override fun onResume(appId: String) {
        synchronized(activeApplets) { activeApplets.add(appId) }
        ProcessRegistry.activate(appId)
        FinAppClient.appletLifecycleCallback.onResume(appId)
        stopForegroundService()
    }

    override fun getSessionId(): String? {
        return FinAppClient.sessionId
    }

    /**
     * Reports the failure to the manager, the lifecycle callback and the optional observer; only
     * the manager receives the error code.
     */
    override fun onLoadFailure(appId: String, errorCode: Int, errMsg: String) {
        FinAppClient.finAppManager?.onAppletLoadFail(appId, errorCode, errMsg)
        FinAppClient.appletLifecycleCallback.onFailure(appId, errMsg)
        FinAppClient.appletLifecycleObserver?.onOpenFailure(appId, errMsg)
    }

    /**
     * The process is unregistered before the destroy callbacks fire. From then on,
     * ProcessRegistry.find on that id returns null, and onPause will prune it.
     */
    override fun onProcessDestroyed(finAppProcess: FinAppProcess) {
        ProcessRegistry.unregister(finAppProcess)
        FinAppClient.appletLifecycleCallback.onDestroy(finAppProcess.appId)
        FinAppClient.appletLifecycleObserver?.onDestroy(finAppProcess.appId)
    }

    override fun getInnerRegisterViews(): MutableMap<String, String> {
        return FinAppClient.nativeViewManager.getInnerRegisterViews().toMutableMap()
    }

    override fun onOpen(appId: String) {
        FinAppClient.appletLifecycleObserver?.onOpen(appId)
    }

    /**
     * Only a type equal to the LOCAL_INTERFACE name goes to the local-interface handler; any other
     * value, including null, starts the applet by id. Both paths report success with a null
     * result, forward error code and message as they are, and ignore progress.
     */
    override fun launchAppletWithParams(
        type: String?,
        appId: String,
        startParams: String?,
        extraData: MutableMap<Any, Any>?,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: AppletCallback
    ) {
        when (type) {
            IFinAppletRequest.Type.LOCAL_INTERFACE.name -> {
                val appConfig = FinAppClient.finAppConfig
                // Without a config no handler can be loaded, so the caller gets
                // ErrorCodeInvalidParam with a localized message, or a fixed English one when no
                // Context is available.
                if (appConfig == null) {
                    val errorMessage = AppContextHolder.getContext()
                        ?.getString(
                            R.string.fin_applet_error_code_invalid_param,
                            "appConfig"
                        )
                        ?: "appConfig is invalid"
                    callback.onError(Error.ErrorCodeInvalidParam, errorMessage)
                    return
                }
                val localInterfaceAppletHandler =
                    LocalInterfaceAppletHandlerLoader.load(appConfig.localInterfaceAppletHandlerClass)
                if (localInterfaceAppletHandler != null) {
                    // This path takes the API server from the first entry of finStoreConfigs.
                    val apiServer = appConfig.finStoreConfigs[0].apiServer
                    val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
                    // The as? cast only checks that extraData is a Map; generic types are erased,
                    // so keys are not checked to be strings. A null extraData passes null.
                    @Suppress("UNCHECKED_CAST")
                    request.setExtraData(extraData as? Map<String, Any>)
                    // Gson returns null for a null JSON string, so a missing startParams leaves
                    // the request's start params null.
                    request.setStartParams(gson.fromJson(startParams, FinAppInfo.StartParams::class.java))
                    request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE
                            else IFinAppletRequest.ProcessMode.MULTI)
                    request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE
                            else IFinAppletRequest.TaskMode.MULTI)
                    localInterfaceAppletHandler.navigateToMiniProgram(
                        service,
                        request,
                        object : FinCallback<String> {
                            override fun onSuccess(result: String?) {
                                callback.onSuccess(null)
                            }

                            override fun onError(code: Int, error: String?) {
                                callback.onError(code, error)
                            }

                            override fun onProgress(status: Int, info: String?) {
                            }
                        }
                    )
                } else {
                    val errorMessage = AppContextHolder.getContext()
                            ?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                            ?: "LocalInterfaceAppletHandler object not set"
                    callback.onError(Error.ErrorCodeLocalInterfaceAppletHandlerIsNull, errorMessage)
                }
            }
            else -> {
                // The request is built from the applet id alone. If finAppManager is null,
                // startApplet is skipped and the callback receives no reply.
                val request = IFinAppletRequest.fromAppId(appId)
                request.setStartParams(gson.fromJson(startParams, FinAppInfo.StartParams::class.java))
                request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE
                                        else IFinAppletRequest.ProcessMode.MULTI)
                request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE
                                    else IFinAppletRequest.TaskMode.MULTI)
                FinAppClient.finAppManager?.startApplet(
                    service,
                    request,
                    object : FinCallback<String> {
                        override fun onSuccess(result: String?) {
                            callback.onSuccess(null)
                        }

                        override fun onError(code: Int, error: String?) {
                            callback.onError(code, error)
                        }

                        override fun onProgress(status: Int, info: String?) {
                        }
                    }
                )
            }
        }
    }

    override fun registerProcess(finAppProcess: FinAppProcess) {
        ProcessRegistry.register(finAppProcess)
    }

    override fun updateProcess(finAppProcess: FinAppProcess) {
        ProcessRegistry.update(finAppProcess)
    }

    override fun unregisterListener(callback: FinAppCallback) {
        service.unregisterCallback(callback)
    }

    /**
     * The AIDL callback is wrapped so that the handler's result reaches the calling process as a
     * JSON string or as error -1.
     */
    override fun getPhoneNumber(callback: AppletCallback?) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.getPhoneNumber(wrapCallback(callback))
        } else {
            FinAppClient.appletHandler.getPhoneNumber(wrapCallback(callback))
        }
    }

    /**
     * The "toBack" pair is the reverse of the configured transition, so a back navigation plays
     * the front animations mirrored.
     */
    override fun getActivityTransitionAnims(): MutableMap<String, Int> {
        val toFrontAnim = activityTransitionAnim
        val toBackAnim = activityTransitionAnim.reverse()
        return mutableMapOf(
            "toFrontEnterAnim" to toFrontAnim.enterAnim,
            "toFrontExitAnim" to toFrontAnim.exitAnim,
            "toBackEnterAnim" to toBackAnim.enterAnim,
            "toBackExitAnim" to toBackAnim.exitAnim
        )
    }

    /**
     * Uses userInfoHandler when one is set; otherwise appletHandler.getUserInfo() is read at once
     * and serialized with Gson. A handler success that carries a null JSONObject is reported as
     * error -1.
     */
    override fun getUserInfo(callback: AppletCallback) {

        // Results are delivered off the main thread
        fun callSuccess(result: String) {
            // On the main thread the reply moves to a newly created single-thread executor; on any
            // other thread, such as a binder thread, it is delivered directly on the current
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Executors.newSingleThreadExecutor().execute {
                    callback.onSuccess(result)
                }
            } else {
                callback.onSuccess(result)
            }
        }

        fun callError() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Executors.newSingleThreadExecutor().execute {
                    callback.onError(-1, null)
                }
            } else {
                callback.onError(-1, null)
            }
        }

        fun callCancel() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Executors.newSingleThreadExecutor().execute {
                    callback.onCancel()
                }
            } else {
                callback.onCancel()
            }
        }

        val userInfoHandler = FinAppClient.userInfoHandler
        if (userInfoHandler != null) {
            userInfoHandler.getUserInfo(object : IAppletHandler.IAppletCallback {
                override fun onCancel() {
                    callCancel()
                }

                override fun onFailure() {
                    callError()
                }

                override fun onSuccess(result: JSONObject?) {
                    if (result != null) {
                        callSuccess(result.toString())
                    } else {
                        callError()
                    }
                }

            })
        } else {
            callSuccess(gson.toJson(FinAppClient.appletHandler.getUserInfo()))
        }
    }

    /**
     * Serializes the registered menu items with Gson and delivers them under the same thread rule
     * as getUserInfo; exceptions thrown on the current thread are printed and not rethrown.
     */
    override fun getRegisteredMoreMenuItems(appletId: String, callback: AppletCallback) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Executors.newSingleThreadExecutor().execute {
                    callback.onSuccess(gson.toJson(
                        FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)
                    ))
                }
            } else {
                callback.onSuccess(gson.toJson(
                    FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adapts the handler callback interface to the AIDL callback: failure becomes onError(-1,
     * null) and success sends the JSON as a string, or null. A null AIDL callback makes every
     * method a no-op, and exceptions from onFailure and onSuccess are printed and swallowed.
     */
    private fun wrapCallback(aidlCallback: AppletCallback?): IAppletHandler.IAppletCallback {
        return object : IAppletHandler.IAppletCallback {
            override fun onCancel() {
                aidlCallback?.onCancel()
            }

            override fun onFailure() {
                try {
                    aidlCallback?.onError(-1, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onSuccess(result: JSONObject?) {
                try {
                    aidlCallback?.onSuccess(result?.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The profile handler is looked up from the class configured in the app config; if none
     * resolves, the caller gets error -1 through wrapCallback.
     */
    override fun getUserProfile(appId: String, appInfo: String, callback: AppletCallback?) {
        val userProfileHandler =
            IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.getUserProfileHandlerClass)

        if (userProfileHandler == null) {
            wrapCallback(callback).onFailure()
            return
        }

        // appInfo is parsed into FinAppInfo before it is handed to the handler.
        userProfileHandler.getUserProfileWithAppletInfo(service.applicationContext,
            gson.fromJson(appInfo, FinAppInfo::class.java),
            object : IUserProfileHandler.UserProfileCallback {
                // A null profile object is reported as error -1 with no message; a null callback
                // makes both replies no-ops.
                override fun onSuccess(result: JSONObject?) {
                    result?.let {
                        callback?.onSuccess(result.toString())
                    } ?: run {
                        callback?.onError(-1, null)
                    }
                }

                override fun onError(reason: String?) {
                    callback?.onError(-1, reason)
                }
            })
    }

    /**
     * An apiServer equal to "localApplets" takes the navigate-delegate branch whatever the type;
     * otherwise the branch is chosen by type as in launchAppletWithParams, but with the apiServer
     * passed in.
     */
    override fun launchAppletWithExtras(
        type: String?,
        apiServer: String,
        appId: String,
        startParams: String?,
        fromAppId: String,
        extraData: MutableMap<Any, Any>?,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: AppletCallback
    ) {
        if (apiServer == "localApplets") {
            val navigateDelegate = FinAppClient.finAppConfig?.navigateDelegate
            // Unlike the other launch paths, startParams is checked for null explicitly before
            // parsing.
            val params =
                if (startParams != null) gson.fromJson(
                    startParams,
                    FinAppInfo.StartParams::class.java
                ) else null
            // The real API server comes from the extraData entry "realApiServer" when that value
            // is a String; the delegate receives an empty string when it is absent.
            val realApiServer = extraData?.get("realApiServer") as? String
            navigateDelegate?.navigateToMiniProgram(service,
                realApiServer ?: "", appId, params, fromAppId,
                object : Navigator {
                    // The delegate calls navigate with the resolved package details, and only then
                    // is the local request built and started, so the caller's success comes from
                    // this startApplet and not from the delegate.
                    override fun navigate(
                        context: Context,
                        appId: String,
                        appVersion: String,
                        appTitle: String,
                        appAvatar: String,
                        appRuntimeDomain: AppRuntimeDomain?,
                        packages: List<Package>,
                        startParams: FinAppInfo.StartParams,
                        frameworkPath: String,
                        frameworkUseCache: Boolean
                    ) {
                        val request = IFinAppletRequest.fromLocal(
                            realApiServer, appId, appVersion, appTitle,
                            appAvatar, startParams, frameworkPath
                        )
                        request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE
                        else IFinAppletRequest.ProcessMode.MULTI)
                        request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE
                        else IFinAppletRequest.TaskMode.MULTI)
                        request.packages(packages)
                        request.appRuntimeDomain(appRuntimeDomain)
                        request.frameworkUseCache(frameworkUseCache)
                        // Attaches the extension API whitelist kept for this local applet id.
                        request.extApiWhiteList(
                            FinAppClient.extensionApiManager.getLocalAppletApiWhiteList(appId)
                        )
                        FinAppClient.finAppManager?.startApplet(
                            context,
                            request,
                            object : FinCallback<String> {
                                override fun onSuccess(result: String?) {
                                    callback.onSuccess(null)
                                }

                                override fun onError(code: Int, error: String?) {
                                    callback.onError(code, error)
                                }

                                override fun onProgress(status: Int, info: String?) {
                                }
                            }
                        )
                    }
                }, object : FinCallback<Map<String, Any>> {
                    // Delegate success is not forwarded, because navigate reports success; only
                    // delegate errors reach the caller.
                    override fun onSuccess(result: Map<String, Any>?) {
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error)
                    }

                    override fun onProgress(status: Int, info: String?) {
                    }
                })
        } else when (type) {
            IFinAppletRequest.Type.LOCAL_INTERFACE.name -> {
                val appConfig = FinAppClient.finAppConfig
                if (appConfig == null) {
                    val errorMessage = AppContextHolder.getContext()
                        ?.getString(
                            R.string.fin_applet_error_code_invalid_param,
                            "appConfig"
                        )
                        ?: "appConfig is invalid"
                    callback.onError(Error.ErrorCodeInvalidParam, errorMessage)
                    return
                }
                val localInterfaceAppletHandler =
                    LocalInterfaceAppletHandlerLoader.load(appConfig.localInterfaceAppletHandlerClass)
                if (localInterfaceAppletHandler != null) {
                    // Here the request uses the apiServer argument, where launchAppletWithParams
                    // takes the first store config's server.
                    val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
                    @Suppress("UNCHECKED_CAST")
                    request.setExtraData(extraData as? Map<String, Any>)
                    request.setStartParams(
                        gson.fromJson(startParams, FinAppInfo.StartParams::class.java))
                    request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE
                    else IFinAppletRequest.ProcessMode.MULTI)
                    request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE
                    else IFinAppletRequest.TaskMode.MULTI)
                    localInterfaceAppletHandler.navigateToMiniProgram(
                        service,
                        request,
                        object : FinCallback<String> {
                            override fun onSuccess(result: String?) {
                                callback.onSuccess(null)
                            }

                            override fun onError(code: Int, error: String?) {
                                callback.onError(code, error)
                            }

                            override fun onProgress(status: Int, info: String?) {
                            }
                        }
                    )
                } else {
                    val errorMessage = AppContextHolder.getContext()
                            ?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                    callback.onError(Error.ErrorCodeLocalInterfaceAppletHandlerIsNull, errorMessage)
                }
            }
            else -> {
                // The request carries both the API server and the applet id; a null finAppManager
                // again leaves the callback without a reply.
                val request = IFinAppletRequest.fromAppId(apiServer, appId)
                request.setStartParams(
                    gson.fromJson(startParams, FinAppInfo.StartParams::class.java))
                request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE
                else IFinAppletRequest.ProcessMode.MULTI)
                request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE
                else IFinAppletRequest.TaskMode.MULTI)
                FinAppClient.finAppManager?.startApplet(
                    service,
                    request,
                    object : FinCallback<String> {
                        override fun onSuccess(result: String?) {
                            callback.onSuccess(null)
                        }

                        override fun onError(code: Int, error: String?) {
                            callback.onError(code, error)
                        }

                        override fun onProgress(status: Int, info: String?) {
                        }
                    }
                )
            }
        }
    }

    /**
     * Null params become an empty JSONObject. Error and success replies are guarded with
     * try/catch; cancel is forwarded unguarded.
     */
    override fun getJSSDKConfig(params: String?, callback: AppletCallback?) {
        val jsonObject = if (params != null) JSONObject(params) else JSONObject()
        FinAppClient.appletHandler.getJSSDKConfig(
            jsonObject,
            object : IAppletHandler.IAppletCallback {
                override fun onCancel() {
                    callback?.onCancel()
                }

                override fun onFailure() {
                    try {
                        callback?.onError(-1, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onSuccess(result: JSONObject?) {
                    try {
                        callback?.onSuccess(result?.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Statistics methods from here on turn every nullable string into an empty string and pass all
     * values to eventRecorder in the same order.
     */
    override fun updateAppletVersioned(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        launchDuration: Int
    ) = eventRecorder.updateAppletVersioned(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        launchDuration
    )

    override fun updateAppletBasic(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long
    ) = eventRecorder.updateAppletBasic(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt
    )

    /**
     * The page path goes through normalizePath and then trimPath before it is recorded; the
     * duration, full and timeout variants do the same.
     */
    override fun updateAppletWithDetails(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        pageId: String,
        pagePath: String,
        entriedAt: Long
    ) = eventRecorder.updateAppletWithDetails(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        pageId,
        pagePath.normalizePath().trimPath(),
        entriedAt
    )

    override fun updateAppletWithDuration(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        pageId: String,
        pagePath: String,
        entriedAt: Long,
        duration: Long
    ) = eventRecorder.updateAppletWithDuration(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        pageId,
        pagePath.normalizePath().trimPath(),
        entriedAt,
        duration
    )

    override fun updateAppletWithSize(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        appSize: String?,
        entriedAt: Long
    ) = eventRecorder.updateAppletWithSize(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        appSize.orEmpty(),
        entriedAt
    )

    /**
     * Both the manager and the process registry switch from the code id to the applet id, so later
     * lookups by applet id find the same entry.
     */
    override fun updateAppletId(codeId: String, appletId: String) {
        FinAppClient.finAppManager?.updateAppletId(codeId, appletId)
        ProcessRegistry.rename(codeId, appletId)
    }

    /**
     * The entry's fromAppId is cleared before the router navigates back to toAppId.
     */
    override fun navigateBackApp(appId: String, url: String?, toAppId: String) {
        ProcessRegistry.find(appId)?.fromAppId = null
        FinAppAIDLRouter.navigateBackApp(toAppId, appId, url)
    }

    /**
     * Starts an applet from encrypted launch info, marked as coming from the app manager and
     * targeting appId; no callback is passed, so the caller gets no result.
     */
    override fun launchAppletWithDecryptInfo(appId: String, info: String, singleTask: Boolean, singleProcess: Boolean) {
        val request = DecryptFinAppletRequest(info, null)
        request.isFromAppManager = true
        request.targetAppId = appId
        request.setProcessMode(if (singleProcess) IFinAppletRequest.ProcessMode.SINGLE else IFinAppletRequest.ProcessMode.MULTI)
        request.setTaskMode(if (singleTask) IFinAppletRequest.TaskMode.SINGLE else IFinAppletRequest.TaskMode.MULTI)
        FinAppClient.finAppManager?.startApplet(service, request)
    }

    /**
     * A null or empty QR code returns without starting anything or replying.
     */
    override fun launchAppletWithQrCode(qrCode: String?, singleTask: Boolean, singleProcess: Boolean) {
        if (qrCode.isNullOrEmpty()) {
            return
        }
        val request = IFinAppletRequest.fromQrCode(qrCode)
        request.setSingleTask(singleTask)
        request.setSingleProcess(singleProcess)
        FinAppClient.appletApiManager.startApplet(service, request)
    }

    override fun registerListener(callback: FinAppCallback) {
        service.registerCallback(callback)
    }

    /**
     * Same handler choice and callback wrapping as getPhoneNumber.
     */
    override fun chooseAvatar(callback: AppletCallback?) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.chooseAvatar(wrapCallback(callback))
        } else {
            FinAppClient.appletHandler.chooseAvatar(wrapCallback(callback))
        }
    }

    /**
     * The bitmap is passed to the chosen handler as it is and may be null.
     */
    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: AppletCallback) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.shareAppMessage(appInfo, bitmap, wrapCallback(callback))
        } else {
            FinAppClient.appletHandler.shareAppMessage(appInfo, bitmap, wrapCallback(callback))
        }
    }

    override fun openAppletVersioned(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        launchDuration: Int
    ) = eventRecorder.openAppletVersioned(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        launchDuration
    )

    /**
     * Here path is recorded as it is, without normalizePath or trimPath.
     */
    override fun openAppletWithRange(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        xPos: Long,
        path: String
    ) = eventRecorder.openAppletWithRange(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        xPos,
        path
    )

    override fun openAppletFull(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        pageId: String?,
        viewCount: Long,
        className: String?,
        pagePath: String?
    ) = eventRecorder.openAppletFull(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        pageId.orEmpty(),
        viewCount,
        className.orEmpty(),
        pagePath.normalizePath().trimPath()
    )

    override fun openAppletTimed(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        appSize: String?,
        entriedAt: Long
    ) = eventRecorder.openAppletTimed(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        appSize.orEmpty(),
        entriedAt
    )

    override fun openAppletWithTimeout(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        launchDuration: Long,
        xPos: Long,
        path: String?
    ) = eventRecorder.openAppletWithTimeout(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        launchDuration,
        xPos,
        path.normalizePath().trimPath()
    )

    override fun openAppletBasic(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long
    ) = eventRecorder.openAppletBasic(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt
    )

    override fun openAppletWithDuration(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        pageId: String,
        pagePath: String,
        entriedAt: Long,
        duration: Long
    ) = eventRecorder.openAppletWithDuration(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        pageId,
        pagePath.normalizePath().trimPath(),
        entriedAt,
        duration
    )

    override fun openAppletWithDetails(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        pageId: String?,
        className: String?,
        entriedAt: Long
    ) = eventRecorder.openAppletWithDetails(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        pageId.orEmpty(),
        className.orEmpty(),
        entriedAt
    )

    /**
     * pagePath is only replaced with an empty string when null and is not normalized in this
     * variant.
     */
    override fun openAppletWithLabel(
        appletId: String,
        codeId: String?,
        sessionId: Int,
        isResume: Boolean,
        fromId: String?,
        source: String?,
        fromPageId: String?,
        eventType: String,
        eventName: String,
        entriedAt: Long,
        pagePath: String?
    ) = eventRecorder.openAppletWithLabel(
        appletId,
        codeId.orEmpty(),
        sessionId,
        isResume,
        fromId.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        eventType,
        eventName,
        entriedAt,
        pagePath.orEmpty()
    )

    /**
     * The arguments keep their positions in the recorder call: appId, key, value, source and
     * fromPageId are nullable and become empty strings, and customData is passed as it is.
     */
    override fun openAppletWithCustomData(
        appId: String?,
        key: String?,
        sessionId: Int,
        isResume: Boolean,
        value: String?,
        source: String?,
        fromPageId: String?,
        entriedAt: Long,
        customData: String
    ) = eventRecorder.openAppletWithCustomData(
        appId.orEmpty(),
        key.orEmpty(),
        sessionId,
        isResume,
        value.orEmpty(),
        source.orEmpty(),
        fromPageId.orEmpty(),
        entriedAt,
        customData
    )

    override fun onRegisteredMoreMenuItemClicked(
        appletId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: AppletCallback
    ) {
        // The handler call is wrapped in service.asyncExecutor; its error and success replies are
        // guarded with try/catch, while cancel is forwarded unguarded.
        service.asyncExecutor {
            FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(
                appletId,
                path,
                menuItemId,
                appInfo,
                bitmap,
                object : IAppletHandler.IAppletCallback {
                    override fun onCancel() {
                        callback.onCancel()
                    }

                    override fun onFailure() {
                        try {
                            callback.onError(-1, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onSuccess(result: JSONObject?) {
                        try {
                            callback.onSuccess(result?.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }
    }

    /**
     * Each registered view class is sent across AIDL by its name, since the map's values must be
     * strings.
     */
    override fun getRegisterViews(): MutableMap<String, String> {
        return FinAppClient.nativeViewManager.getRegisterViews()
            .mapValues { it.value.name }
            .toMutableMap()
    }

    /**
     * When no appletProcessCallHandler is set the call does nothing and the callback gets no
     * reply; exceptions from replies are printed.
     */
    override fun callInMainProcess(name: String, params: String?, callback: AppletCallback) {
        service.asyncExecutor {
            FinAppClient.appletProcessCallHandler?.onAppletProcessCall(
                name,
                params,
                object : FinCallback<String> {
                    override fun onSuccess(result: String?) {
                        try {
                            callback.onSuccess(result)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        try {
                            callback.onError(code, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onProgress(status: Int, info: String?) {
                    }
                })
        }
    }

    override fun addPerformance(appId: String, params: String) {
        // The cast requires the manager for this appId to be MainProcessPerformanceManagerImpl;
        // any other type throws ClassCastException before params is parsed.
        val manager = FinAppClient.getPerformanceManager(appId) as MainProcessPerformanceManagerImpl
        val performance = gson.fromJson(params, Performance::class.java)
        manager.addPerformance(performance)
    }

    override fun setAppletCallback(apiServer: String, isCheck: Boolean, callback: AppletCallback) {
        // The AIDL callback is passed straight to the license check, which replies on it; with a
        // null finAppManager nothing is called.
        FinAppClient.finAppManager?.checkLicenseConfig(apiServer, isCheck, callback)
    }

    /**
     * Uses the same config and handler checks as the local-interface launch; the returned
     * UserCryptoKey is sent back as Gson JSON.
     */
    override fun getLatestUserKey(appInfo: String, callback: AppletCallback) {
        val appConfig = FinAppClient.finAppConfig
        if (appConfig == null) {
            val errorMessage = AppContextHolder.getContext()
                ?.getString(
                    R.string.fin_applet_error_code_invalid_param,
                    "appConfig"
                )
                ?: "appConfig is invalid"
            callback.onError(Error.ErrorCodeInvalidParam, errorMessage)
            return
        }
        val localInterfaceAppletHandler =
            LocalInterfaceAppletHandlerLoader.load(appConfig.localInterfaceAppletHandlerClass)
        if (localInterfaceAppletHandler != null) {
            localInterfaceAppletHandler.getLatestUserKey(service, gson.fromJson(appInfo, FinAppInfo::class.java),
                object : FinSimpleCallback<UserCryptoKey>() {
                    override fun onSuccess(result: UserCryptoKey) {
                        callback.onSuccess(gson.toJson(result))
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error)
                    }
                })
        } else {
            val errorMessage = AppContextHolder.getContext()
                    ?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                    ?: "LocalInterfaceAppletHandler object not set"
            callback.onError(Error.ErrorCodeLocalInterfaceAppletHandlerIsNull, errorMessage)
        }
    }

}
