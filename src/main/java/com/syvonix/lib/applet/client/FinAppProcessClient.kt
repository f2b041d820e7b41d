/*
 * Gives the host app a process-level entry point for applets running in a separate process. Most
 * getters read from `FinAppEnv`. Overloads that take an appId look up that applet, and the
 * no-argument forms use the current one. The object also stores host-supplied handlers and
 * callbacks as mutable singleton fields. `updateLogConfig` writes log settings both to the current
 * applet's config and to `FLog`. The scope methods read and update per-applet authorization
 * through `AppletScopeManager`, keeping the foreground and background location entries in step.
 * `AppletCustomContentHandler` ties a custom loading placeholder back to `resumeLaunch`.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler
import com.syvonix.lib.applet.sdk.impl.AppletProcessApiManagerImpl
import com.syvonix.xlog.XLogLevel
import java.io.File

object FinAppProcessClient {

    /**
     * Declared `internal`, so only code inside this module can read or set it.
     */
    internal var mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

    /**
     * app是否运行在小程序的独立进程
     */
    val isFinAppProcess: Boolean
        get() = FinAppEnv.isAppletProcess

    /**
     * 获取小程序所在的 Activity
     * @return 当前正在运行的小程序 Activity
     */
    val appletProcessActivity: Activity?
        get() = FinAppEnv.appletActivity

    /**
     * 获取小程序所在的 Activity
     * @param appId 小程序的 appId
     * @return 当前正在运行的 appId 小程序 Activity
     */
    fun getAppletProcessActivity(appId: String): Activity? {
        return FinAppEnv.getAppletActivity(appId)
    }

    /**
     * 小程序在独立进程时，调用小程序接口的入口
     * @return 新的接口调用入口
     */
    val appletProcessApiManager: IAppletProcessApiManager
        get() {
            // With no current applet context, the appId falls back to an empty string and a
            // manager is still returned, never null.
            val appId = FinAppEnv.finContext?.finAppInfo?.appId ?: ""
            return AppletProcessApiManagerImpl(appId)
        }

    /**
     * 小程序在独立进程时，调用小程序接口的入口
     * @param appId 小程序的 appId
     * @return 新的接口调用入口
     */
    fun getAppletProcessApiManager(appId: String): IAppletProcessApiManager {
        // Each call builds a new implementation; nothing is cached.
        return AppletProcessApiManagerImpl(appId)
    }

    /**
     * 设置外部处理类
     */
    var appletProcessHandler: IAppletProcessHandler? = null

    /**
     * Same as `getLoadingPage()` with a null appId, so it resolves against the current applet
     * activity.
     */
    val loadingPage: IFinAppletLoadingPage?
        get() {
            return getLoadingPage()
        }

    /**
     * 获取小程序加载界面
     * @param appId 小程序的 appId
     * @return 小程序加载界面
     */
    fun getLoadingPage(appId: String? = null): IFinAppletLoadingPage? {
        // If appId is given and has an activity, that activity is used. If appId is null or has no
        // activity, the current applet activity is used, and with neither the result is null. For
        // example, an appId with no activity while another applet is current returns that other
        // applet's loading page.
        val appletActivity = appId?.let { FinAppEnv.getAppletActivity(it) }
            ?: FinAppEnv.appletActivity
            ?: return null
        // An activity that is not a `FinAppHomeActivity` has no app host here, so the result is
        // null.
        val host = (appletActivity as? FinAppHomeActivity)?.appHost
            ?: return null
        return host.loadingPage
    }

    val performanceManager: IAppletPerformanceManager?
        get() {
            // Null when no applet context is current.
            return FinAppEnv.finContext?.performanceManager
        }

    /**
     * 获取小程序性能管理器
     * @param appId 小程序的 appId
     * @return 小程序性能管理器
     */
    fun getPerformanceManager(appId: String): IAppletPerformanceManager? {
        return FinAppEnv.getFinContext(appId)?.performanceManager
    }

    fun resumeLaunch(
        appId: String,
        resume: Boolean,
        activity: Activity
    ) {
        // Any other activity type is ignored without notice.
        if (activity is FinAppHomeActivity) {
            activity.appHost.resumeLaunch(appId, resume)
        }
    }

    var callback: Callback? = null


    /**
     * 更新日志配置
     */
    fun updateLogConfig(
        context: Context,
        enableLog: Boolean,
        enableXLogConsole: Boolean,
        logLevel: XLogLevel,
        logDir: File,
        logMaxAliveSec: Long
    ) {
        // The config fields change only when a current applet context exists, and the directory is
        // stored as an absolute path string. `FLog` is updated either way.
        FinAppEnv.finContext?.finAppConfig?.apply {
            this.isEnableLog = enableLog
            this.isEnableXLogConsole = enableXLogConsole
            this.logLevel = logLevel
            this.xLogDir = logDir.absolutePath
            this.logMaxAliveSec = logMaxAliveSec
        }
        FLog.updateLogConfig(
            context,
            enableLog,
            enableXLogConsole,
            logLevel,
            logDir,
            logMaxAliveSec
        )
    }

    /**
     * 获取应用权限
     */
    fun getScopeList(context: Context, appId: String): List<AppletScopeBean> {
        return AppletScopeManager(context, appId).getAppletScopeList(true)
    }

    /**
     * 更新应用权限
     */
    fun updateScopeStatus(
        context: Context,
        appId: String,
        scope: String,
        status: AppletScopeBean.Status
    ): Boolean {
        val manager = AppletScopeManager(context, appId)
        val scopeList = manager.getAppletScopeList(true) as MutableList<AppletScopeBean>
        // A request for "scope.userLocation" matches the background location entry instead, which
        // sends both location scopes through the combined branch below. A scope that is not in the
        // list returns false and nothing is written.
        val found = scopeList.find {
            if (scope == "scope.userLocation") {
                it.scope == "scope.userLocationBackground"
            } else {
                it.scope == scope
            }
        }
        return if (found != null) {
            // UNSET deletes the matched entry, both location entries for the combined one, and
            // still returns true.
            if (status == AppletScopeBean.Status.UNSET) {
                // 清空授权状态
                manager.deleteAppletScope(found)
                if (found.isLocationBackgroundScope()) {
                    manager.deleteAppletScope(AppletScopeBean.getBean("scope.userLocation")!!)
                }
            } else {
                // For either location scope both entries are rewritten. The background entry gets
                // the status as given. The plain entry gets ALLOW whenever the status passes
                // `isAtLeastAllowWhenUsing`, and the same status otherwise.
                if (found.isLocationScope() || found.isLocationBackgroundScope()) {
                    // 前后台位置授权信息保存需做兼容处理
                    val userLocation =
                        AppletScopeBean.getBean("scope.userLocation")!!
                    userLocation.status = if (status.isAtLeastAllowWhenUsing()) {
                        AppletScopeBean.Status.ALLOW
                    } else {
                        status
                    }
                    manager.updateAppletScope(userLocation)

                    val userLocationBg =
                        AppletScopeBean.getBean("scope.userLocationBackground")!!
                    userLocationBg.status = status
                    manager.updateAppletScope(userLocationBg)
                } else {
                    found.status = status
                    manager.updateAppletScope(found)
                }
            }
            // True means only that a matching entry existed and the manager calls were made; their
            // outcome is not checked.
            true
        } else {
            false
        }
    }

    /**
     * 小程序独立进程自定义扩展API
     */
    interface Callback {
        fun getRegisterExtensionApis(activity: Activity): List<IApi>
        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>
    }

    @Deprecated(
        "Please use IAppletLifecycleObserver",
        level = DeprecationLevel.WARNING
    )
    interface AppletOpenCallback {
        fun onAppletOpen(activity: Activity, appId: String, finAppInfo: FinAppInfo)
    }

    @Deprecated(
        "Please use IAppletLifecycleObserver",
        level = DeprecationLevel.WARNING
    )
    var appletOpenCallback: AppletOpenCallback? = null


    /**
     * `showCustomContent` has an empty default, so an implementer that only returns from
     * `shouldShowCustomContent` shows nothing custom.
     */
    interface AppletLoadingCallback {
        /**
         * 是否要展示自定义界面
         * @param finAppInfo 小程序信息
         */
        fun shouldShowCustomContent(finAppInfo: FinAppInfo): Boolean

        /**
         * 展示自定义占位界面
         * @param finAppInfo 小程序信息
         * @param activity 小程序 Activity
         */
        fun showCustomContent(
            finAppInfo: FinAppInfo,
            activity: Activity,
            callback: AppletCustomContentHandler
        ) {
        }
    }

    /**
     * `onComplete` is not `open`, so subclasses cannot override it. It forwards to `resumeLaunch`,
     * which acts only when the activity passed in is a `FinAppHomeActivity`.
     */
    open class AppletCustomContentHandler {
        fun onComplete(appId: String, resume: Boolean, activity: Activity) {
            resumeLaunch(appId, resume, activity)
        }
    }

    /**
     * 独立进程小程序打开时的自定义占位界面回调
     */
    var appletLoadingCallback: AppletLoadingCallback? = null

    var capsuleHandler: CapsuleHandler? = null
}
