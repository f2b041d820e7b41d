/*
 * Holds SDK-wide state in a singleton and runs SDK setup in the main process. init stores the
 * application and config, registers a configuration listener that can renew the session id, and
 * checks licensing through checkSDKKey. If that passes, it starts the initializer, an optional
 * component register and framework preloading, then reports to the queued init observers.
 * isLicensed is shared state: init clears it before checkSDKKey reads and sets it. The other
 * public members are thin entry points to scope storage, logging, performance managers and lazily
 * created API managers.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.core.framework.FrameworkPreloader
import com.syvonix.lib.applet.core.license.FinkeyValidator
import com.syvonix.lib.applet.core.license.SdkKeyCheckResult
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.AsyncExecutor
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logFinSdkInit
import com.syvonix.lib.applet.modules.log_delegate.PerformanceRecordManager
import com.syvonix.lib.applet.modules.performance.MainProcessPerformanceManagerImpl
import com.syvonix.lib.applet.sdk.api.AbsComponentRegister
import com.syvonix.lib.applet.sdk.api.AbsComponentRegister.ComponentRegisterParam
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletToolManager
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import com.syvonix.lib.applet.sdk.api.IUserInfoHandler
import com.syvonix.lib.applet.sdk.impl.AppletApiManagerImpl
import com.syvonix.lib.applet.sdk.impl.AppletToolManagerImpl
import com.syvonix.lib.applet.sdk.impl.DefaultAppletHandler
import com.syvonix.lib.applet.sdk.impl.DefaultAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.impl.ExtensionApiManagerImpl
import com.syvonix.lib.applet.sdk.impl.ExtensionWebApiManagerImpl
import com.syvonix.lib.applet.sdk.impl.NativeViewManagerImpl
import com.syvonix.lib.applet.utils.AppContextHolder
import com.syvonix.lib.applet.utils.ProcessUtils
import com.syvonix.lib.applet.utils.SdkManagerHolder
import com.syvonix.lib.applet.webview.TbsHelper
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.util.Date
import java.util.UUID

object FinAppClient {

    private const val TAG = "FinAppClient"

    /**
     * 外部验证公钥
     */
    const val EXTERNAL_VERIFY_PUBLIC_KEY = "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ=="

    /**
     * 小程序生命周期观察者
     */
    internal var appletLifecycleObserver: IAppletLifecycleObserver? = null

    /**
     * 小程序给SDK回调的接口的实现
     */
    internal var appletLifecycleCallback: IAppletLifecycleCallback = DefaultAppletLifecycleCallback()

    /**
     * 是否已通过授权校验
     */
    private var isLicensed: Boolean = false

    /**
     * 最后一次初始化是否已成功
     */
    internal var initSuccess: Boolean = false

    /**
     * 第一次初始化
     */
    private var isFirstInit = true

    /**
     * 配置信息
     */
    var finAppConfig: FinAppConfig? = null
        /**
         * Assigned only inside init; outside callers can read it but not replace it.
         */
        private set

    /**
     * Stays null until init runs in the main process, and checkSDKKey compares its package name
     * against each sdkKey's bundle id.
     */
    internal var application: Application? = null
        private set

    /**
     * 小程序管理类
     */
    internal var finAppManager: FinAppManager? = null
        /**
         * Each init call replaces it with a new FinAppManager built from that call's application
         * and config.
         */
        private set

    /**
     * 宿主设置用户信息
     */
    var userInfoHandler: IUserInfoHandler? = null

    var appletOpenTypeHandler: IAppletOpenTypeHandler? = null

    /**
     * 小程序会话回调
     */
    internal var appletSessionCallback: IAppletApiManager.AppletSessionCallback? = null

    /**
     * 小程序进程调用处理器
     */
    internal var appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler? = null

    /**
     * 初始化状态回调
     */
    private val initStatusObservers: ArrayList<FinCallback<Any>> by lazy { ArrayList<FinCallback<Any>>() }

    /**
     * Created on first access, so reading it before init still returns an instance.
     */
    val appletApiManager: IAppletApiManager by lazy { AppletApiManagerImpl() }

    val appletToolManager: IAppletToolManager by lazy { AppletToolManagerImpl() }

    val extensionWebApiManager: IExtensionWebApiManager by lazy {
        ExtensionWebApiManagerImpl()
    }

    val extensionApiManager: IExtensionApiManager by lazy {
        ExtensionApiManagerImpl()
    }

    /**
     * The host may swap this out; until then calls go to the default handler.
     */
    var appletHandler: IAppletHandler = DefaultAppletHandler()

    val nativeViewManager: INativeViewManager by lazy {
        NativeViewManagerImpl()
    }

    /**
     * Filled by getPerformanceManager, with one entry per appId.
     */
    private val performanceManagers = mutableMapOf<String, IAppletPerformanceManager>()

    /**
     * session id
     */
    internal var sessionId = generateSessionId()

    /**
     * 最近一次的系统配置
     */
    private var configuration: Configuration? = null

    /**
     * 判断sdkKey是否支持指定app
     */
    private fun checkSDKKey(context: Context): String? {
        // Returns early after an earlier pass has licensed the SDK; init clears the flag first, so
        // each init call runs the checks again.
        if (isLicensed) return null
        val finStoreConfigs = finAppConfig?.finStoreConfigs
        // A null or empty list returns an error text and leaves isLicensed false, which makes init
        // report code 10000.
        if (finStoreConfigs.isNullOrEmpty()) {
            Log.e(TAG, "finStoreConfigs is null or empty!")
            return "finStoreConfigs is null or empty!"
        }
        val initConfigVerifyHandler = finAppConfig?.initConfigVerifyHandler
        // External verification is used only when a verify handler is set and the finkey passes
        // FinkeyValidator.
        val successFinkey = initConfigVerifyHandler != null && FinkeyValidator.isFinkeyValid(finAppConfig?.finkey)
        val localConfigList = mutableListOf<FinStoreConfig>()
        val externalConfigList = mutableListOf<FinStoreConfig>()
        finAppConfig?.finStoreConfigs?.forEach {
            // Without a valid finkey every config goes to the local list. Otherwise, configs
            // flagged externalVerify go to the external list. Example: valid finkey and flags
            // true, false, false give one external config and two local ones.
            if (!successFinkey || !it.externalVerify) {
                localConfigList.add(it)
            } else {
                externalConfigList.add(it)
            }
        }
        val sdkManager = SdkManagerHolder.sdkManager
        val errorInfo = mutableMapOf<String, String>()
        // One random UUID serves as the challenge for all external configs. The raw value, its SHA
        // digest and its SM2 encryption under EXTERNAL_VERIFY_PUBLIC_KEY are all passed to the
        // verifier.
        if (successFinkey && externalConfigList.isNotEmpty()) {
            val handler = initConfigVerifyHandler!!
            val data = UUID.randomUUID().toString()
            val signed = sdkManager.messageDigestBySHA(data)
            val encoded = sdkManager.encodeBySM2(data, EXTERNAL_VERIFY_PUBLIC_KEY)
            externalConfigList.forEach {
                // Any single config that verifies sets isLicensed. A failing one adds an error
                // under its apiServer key, and a repeated apiServer overwrites the earlier entry.
                val result = FinkeyValidator.externalVerifier.verify(context, it, handler, data, signed, encoded)
                if (result) {
                    isLicensed = true
                } else {
                    Log.e(TAG, "FinStoreConfig(${it.apiServer}) external verify error")
                    errorInfo[it.apiServer] = "external verify error"
                }
            }
        }
        // Each local config must have a sdkKey that parses and a bundle id equal to the
        // application's package name. A failure records an error and moves on to the next config.
        localConfigList.forEach { config ->
            val sdkKey = config.sdkKey
            val apiServer = config.apiServer
            val result_expire = SdkKeyCheckResult.parser.parseSdkKey(sdkKey)
            if (result_expire == null) {
                Log.e(TAG, "FinStoreConfig($apiServer) verify error")
                errorInfo[apiServer] = "sdk Key is invalid"
                return@forEach
            }
            val bundleId = result_expire.bundleId()
            if (bundleId != application?.packageName) {
                Log.e(TAG, "FinStoreConfig($apiServer) sdkKey is not match bundleId")
                errorInfo[apiServer] = "sdk key is not match application id:$bundleId"
                return@forEach
            }
            // One passing config is enough, and later failures do not clear the flag.
            isLicensed = true
        }
        // Returns a JSON map from apiServer to error text, or null when there are no errors. The
        // map can be non-null while licensed: with one valid config and one whose bundle id
        // differs, isLicensed is true and one entry is returned.
        return if (errorInfo.isNotEmpty()) gSon.toJson(errorInfo) else null
    }


    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * 初始化SDK
     * @param application  Application context
     * @param finAppConfig 包含小程序运行所需信息的配置类
     * @param finCallback  初始化结果回调
     */
    fun init(application: Application, finAppConfig: FinAppConfig, finCallback: FinCallback<Any>?) {
        // Outside the main process, init returns before touching any state, and finCallback is
        // never called.
        if (!ProcessUtils.isMainProcess(application)) return
        this.application = application

        AppContextHolder.setContext(application)

        // The snapshot is taken before the listener is registered, so the first change is compared
        // with the configuration current at init.
        configuration = application.resources.configuration
        // Each init call registers a new listener on the application.
        this.application?.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                val oldConfig = configuration
                Log.d(TAG, "onConfigurationChanged \r\n $oldConfig \r\n $newConfig")
                // The session id is reset before the field is overwritten, so the comparison runs
                // against the previous configuration.
                resetSessionIdByConfiguration(newConfig)
                configuration = newConfig
            }

            override fun onLowMemory() {
                Log.d(TAG, "onLowMemory")
            }
        })

        this.finAppConfig = finAppConfig
        // onUpdate sends the config's user fields to the AIDL router, reading them from the
        // finAppConfig passed to this init call.
        this.finAppConfig?.onUpdate = {
            finAppConfig.apply {
                FinAppAIDLRouter.updateUserInfo(userId, channel, phone, memberUserId)
            }
        }
        this.finAppManager = FinAppManager(application, finAppConfig)
        // Cleared so that a success from an earlier init does not make checkSDKKey return early.
        isLicensed = false

        // Added before any check so the error paths below also reach this callback.
        if (finCallback != null) {
            initStatusObservers += finCallback
        }

        // Example: minAndroidSdkVersion 23 on a device running API 21 reports error 10006, and no
        // license check runs.
        if (Build.VERSION.SDK_INT  < finAppConfig.minAndroidSdkVersion) {
            val localResString = application.getLocalResString(R.string.fin_applet_min_sdk_version_error).orDefault()
            initCallbackError(10006, localResString)
            return
        }
        // The returned text may be non-null even when isLicensed ends up true; it is kept and
        // passed to onSuccess.
        val sdkCheckError = checkSDKKey(application)
        Log.d(TAG , "init isLicensed:$isLicensed error:$sdkCheckError")
        if (!isLicensed) {
            initCallbackError(10000, application.getLocalResString(R.string.fin_applet_sdk_init_fail))
            return
        }

        val initializer = FinAppInitializer()
        // isFirstInit is true only until the first init that gets this far.
        initializer.start(application, finAppConfig, finAppManager!!, isFirstInit)

        PerformanceRecordManager.loadDelegate(finAppConfig)
        
        // The register class is looked up by name, so when it cannot be loaded, nothing else
        // changes.
        onComponentRegister(ComponentRegisterParam(application, finAppConfig), "com.syvonix.mop.wechat.WeChatComponentRegister")
        preloadFramework(finAppConfig, application)
        // Only a full pass sets this; the error returns above leave any earlier value in place.
        this.initSuccess = true
        isFirstInit = false

        logFinSdkInit(finAppConfig)

        initCallbackSuccess(sdkCheckError)
    }

    private fun onComponentRegister(param: ComponentRegisterParam, className: String) {
        // A missing class or a failed instantiation falls into the catch and gives null. A class
        // of the wrong type gives null through the safe cast, without the log line.
        val awesomeRegister = try {
            Class.forName(className).newInstance() as? AbsComponentRegister
        } catch (e: Exception) {
            FLog.d(TAG, "ComponentRegister $className 未使用")
            null
        }

        awesomeRegister?.also {
            it.onComponentRegister(param)
            FLog.d(TAG, "ComponentRegister $className 已初始化")
        }
    }

    private fun preloadFramework(finAppConfig: FinAppConfig, application: Application) {
        // Only configs with preloading enabled that are not offline qualify; an empty result skips
        // the background task.
        val frameworkPreload = finAppConfig.finStoreConfigs.filter { it.enablePreloadFramework && !it.isOffline }
        if (frameworkPreload.isEmpty()) {
            return
        }
        // Each config gets its own FrameworkPreloader, and a throw for one config is logged
        // without stopping the rest.
        AsyncExecutor {
            frameworkPreload.forEach {
                try {
                    val preloader = FrameworkPreloader(application, finAppConfig)
                    preloader.getFramework(it)
                } catch (t: Throwable) {
                    FLog.e(TAG, "preloadFramework getFramework error", t)
                }
            }
        }
    }

    private fun resetSessionIdByConfiguration(newConfig: Configuration) {
        // The local copy is the previous configuration, because the listener stores newConfig only
        // after this call.
        val configuration = configuration
        // With no previous configuration, a new id is generated. With an equal one, the id is
        // kept. When the two differ but orientation, keyboardHidden and both dp sizes match, a new
        // id is generated. A rotation matches no branch, so the id is kept.
        when {
            configuration == null -> {
                sessionId = generateSessionId()
                Log.d(TAG, "onConfigurationChanged $sessionId")
            }
            configuration == newConfig -> {
                Log.d(TAG, "onConfigurationChanged no change")
            }
            // 方向与窗口尺寸未变时才重新生成session id
            configuration.orientation == newConfig.orientation &&
                    configuration.keyboardHidden == newConfig.keyboardHidden &&
                    configuration.screenWidthDp == newConfig.screenWidthDp &&
                    configuration.screenHeightDp == newConfig.screenHeightDp -> {
                sessionId = generateSessionId()
                Log.d(TAG, "onConfigurationChanged $sessionId")
            }
        }
    }

    /**
     * The observers are cleared after the error and success callbacks, so each observer hears one
     * outcome. The progress callback leaves the list intact.
     */
    private fun initCallbackError(code: Int, error: String?) {
        initStatusObservers.forEach {
            it.onError(code, error)
        }
        initStatusObservers.clear()
    }

    private fun initCallbackProgress(status: Int, info: String?) {
        initStatusObservers.forEach {
            it.onProgress(status, info)
        }
    }

    private fun initCallbackSuccess(result: Any?) {
        initStatusObservers.forEach {
            it.onSuccess(result)
        }
        initStatusObservers.clear()
    }

    @JvmOverloads
    fun exportLogFile(context: Context, appId: String? = null, date: Date? = null, exportDir: File): Boolean {
        return FLog.exportLogFile(context, appId, date, exportDir)
    }

    fun isX5InitFinished(context: Context): Boolean {
        // When there is no config, null is passed for the TBS-disable flag.
        return TbsHelper.isX5InitFinished(context, finAppConfig?.isDisableTbs(), null)
    }

    fun updateLogConfig(context: Context,
                        enableLog: Boolean,
                        enableXLogConsole: Boolean,
                        logLevel: XLogLevel,
                        logDir: File,
                        logMaxAliveSec: Long
    ) {
        // The stored config fields change only when a config exists, but FLog is updated either
        // way.
        finAppConfig?.apply {
            this.isEnableLog = enableLog
            this.isEnableXLogConsole = enableXLogConsole
            this.logLevel = logLevel
            this.xLogDir = logDir.absolutePath
            this.logMaxAliveSec = logMaxAliveSec
        }
        FLog.updateLogConfig(context, enableLog, enableXLogConsole, logLevel, logDir, logMaxAliveSec)
    }

    fun getScopeList(context: Context, appId: String): List<AppletScopeBean> {
        return AppletScopeManager(context, appId).getAppletScopeList(true)
    }

    fun updateScopeStatus(context: Context, appId: String, scope: String, status: AppletScopeBean.Status): Boolean {
        val manager = AppletScopeManager(context, appId)
        // A request for "scope.userLocation" is matched against the list entry stored as
        // "scope.userLocationBackground"; any other scope is matched by equal name.
        val bean = manager.getAppletScopeList(true).find {
            if (scope == "scope.userLocation") {
                it.scope == "scope.userLocationBackground"
            } else {
                it.scope == scope
            }
        }
        if (bean != null) {
            if (status == AppletScopeBean.Status.UNSET) {
                // UNSET removes the matched entry; the combined location entry stands for both
                // stored location entries, so both are removed.
                manager.deleteAppletScope(bean)
                if (bean.isLocationBackgroundScope()) {
                    manager.deleteAppletScope(AppletScopeBean.getBean("scope.userLocation")!!)
                }
            } else {
                // Both stored location entries are rewritten. The foreground entry becomes ALLOW
                // when the status passes isAtLeastAllowWhenUsing and otherwise takes the status as
                // given, while the background entry always takes the given status.
                if (bean.isLocationScope() || bean.isLocationBackgroundScope()) {
                    val locationBean = AppletScopeBean.getBean("scope.userLocation")!!
                    locationBean.status = if (status.isAtLeastAllowWhenUsing()) {
                        AppletScopeBean.Status.ALLOW
                    } else {
                        status
                    }
                    manager.updateAppletScope(locationBean)
                    val backgroundBean = AppletScopeBean.getBean("scope.userLocationBackground")!!
                    backgroundBean.status = status
                    manager.updateAppletScope(backgroundBean)
                } else {
                    bean.status = status
                    manager.updateAppletScope(bean)
                }
            }
            // Returns true when a matching entry was found and written, and false when nothing
            // matched and storage was left untouched.
            return true
        }
        return false
    }

    fun isDebugMode(): Boolean {
        // Returns false before init has stored a config.
        return finAppConfig?.isDebugMode() == true
    }

    fun isFinAppProcess(context: Context): Boolean {
        return FinAppProcess.CREATOR.isFinAppProcess(context)
    }

    fun isInitSuccess(): Boolean {
        // Keeps returning true after a later init fails, because the failing paths do not reset
        // it.
        return initSuccess
    }

    internal fun addInitStatusObserver(callback: FinCallback<Any>) {
        // Observers added here are notified once by the next init that reaches success or error,
        // and then dropped.
        initStatusObservers += callback
    }

    internal fun removeInitStatusObserver(callback: FinCallback<Any>) {
        initStatusObservers -= callback
    }

    fun getMergedFinAppConfig(appId: String, startParams: FinAppInfo.StartParams?): FinAppConfig? {
        // Returns null before init. The factory's per-app config is merged with the global one;
        // with no factory, or a null result, the global config itself is returned.
        return finAppConfig?.run {
            val appConfig = appletConfigFactory?.createAppletConfig(appId, startParams)
            appConfig?.merge(this) ?: this
        }
    }

    fun getPerformanceManager(appId: String): IAppletPerformanceManager {
        // An appId without an entry gets a new manager, kept so that later entries add up.
        return performanceManagers.getOrPut(appId) { MainProcessPerformanceManagerImpl(appId) }
    }
}
