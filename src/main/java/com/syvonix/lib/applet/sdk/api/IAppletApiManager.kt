/*
 * Declares the host-facing facade for applets: setters that register host hooks, launch overloads
 * by appId, QR code, decrypt request, local package or assets, and queries, closing and removal
 * for running and used applets. Launch results come back through nullable FinCallback arguments,
 * and most lookups report asynchronously through FinCallback or FinSimpleCallback. Further members
 * cover cookies, web view URL and User-Agent, applet file paths, binding, favorite and search
 * lookups, downloads, snapshots, JS calls and calls into an applet's process.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

/**
 * Default argument values declared here are inherited by implementations, which Kotlin does not
 * let them redeclare.
 */
interface IAppletApiManager {
    /**
     * 返回小程序运行的actvity类名
     */
    fun getAppletActivityName(appId: String): String?

    /**
     * 配置透传给js的值
     */
    fun setAppletHandler(appletHandler: IAppletHandler)

    /**
     * Set an observer for applet lifecycle.
     */
    fun setAppletLifecycleObserver(appletLifecycleObserver: IAppletLifecycleObserver)

    /**
     * Set a callback for applet lifecycle.
     */
    fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback)

    /**
     * 设置跳转其他小程序拦截
     */
    fun setAppletOpenTypeHandler(appletOpenTypeHandler: IAppletOpenTypeHandler)

    /**
     * Registers the AppletProcessCallHandler declared at the end of this interface, which answers
     * named calls with a String result.
     */
    fun setAppletProcessCallHandler(appletProcessCallHandler: AppletProcessCallHandler)

    /**
     * Sends a named call with optional string params to the applet with this appId; with a null
     * callback the String result is not delivered to the caller.
     */
    fun callInAppletProcess(appId: String, name: String, params: String?, callback: FinCallback<String>?)

    fun setAppletSessionCallback(appletSessionCallback: AppletSessionCallback)

    /**
     * 配置用户信息
     */
    fun setUserInfoHandler(userInfoHandler: IUserInfoHandler)

    /**
     * 设置打开小程序的切换方式
     */
    fun setActivityTransitionAnim(anim: Anim)

    /**
     * 打开小程序
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, appId: String, callback: FinCallback<*>? = null)

    /**
     * 打开小程序
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, appId: String, startParams: MutableMap<String, String>, callback: FinCallback<*>? = null)

    /**
     * 打开小程序
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, appId: String, sequence: Int? = null, startParams: FinAppInfo.StartParams? = null, callback: FinCallback<*>? = null)

    /**
     * 打开小程序
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, apiServer: String, appId: String, sequence: Int? = null, startParams: FinAppInfo.StartParams? = null, callback: FinCallback<*>? = null)

    /**
     * Unlike the other startApplet overloads, this one takes paths to an offline library and an
     * offline applet package together with the API server.
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, apiServer: String, appId: String, startParams: FinAppInfo.StartParams? = null, offlineLibraryPath: String, offlineAppletPath: String, callback: FinCallback<*>? = null)

    /**
     * Its callback is typed to String, unlike the wildcard FinCallback of the older launch
     * overloads.
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?)

    /**
     * Launch variant driven by a StartAppletDecryptRequest instead of a plain appId.
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startApplet(context: Context, startAppletDecryptRequest: StartAppletDecryptRequest, callback: FinCallback<*>? = null)

    /**
     * Local launch from a framework path and an applet package path with a password, each with its
     * own use-cache flag; avatarBitmap, the API whitelist and the callback default to null.
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startLocalApplet(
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
        avatarBitmap: Bitmap? = null,
        appApiWhiteList: MutableList<String>? = null,
        callback: FinCallback<*>? = null)

    /**
     * Same as the overload above but without appletPath, appletPassword and appletUseCache, so
     * only the framework location and its cache flag are given.
     */
    @Deprecated(message = "Please use startApplet(Context, IFinAppletRequest, FinCallback) replace")
    fun startLocalApplet(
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
        avatarBitmap: Bitmap? = null,
        appApiWhiteList: MutableList<String>? = null,
        callback: FinCallback<*>? = null)

    /**
     * 直接打开小程序包
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isSingleTask: Boolean = false, isSingleProcess: Boolean = false, callback: FinCallback<*>? = null)

    /**
     * The launch entry named by every deprecation message above; its String-typed callback
     * defaults to null.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null)

    /**
     * Unlike startApplet, this needs a FragmentActivity and a non-null ComponentCallback instead
     * of an optional FinCallback.
     */
    fun startComponent(activity: FragmentActivity, request: IFinAppletRequest, callback: ComponentCallback)

    /**
     * Nullable, so callers must handle the case where no current applet id is returned.
     */
    fun getCurrentAppletId(): String?

    /**
     * 关闭小程序
     */
    fun closeApplet(appId: String)

    /**
     * 清空小程序
     */
    fun clearApplets()

    /**
     * Takes no appId, unlike removeUsedApplet, which removes a single record.
     */
    fun removeAllUsedApplets()

    /**
     * 查询获取小程序最近使用记录
     */
    fun getUsedApplets(): List<FinApplet>

    /**
     * 查询获取小程序使用记录
     */
    fun getUsedApplet(appId: String): FinApplet?

    /**
     * 判断小程序是否已经被添加到使用记录
     */
    fun isUsedApplet(appId: String): Boolean

    /**
     * 移除使用记录
     */
    fun removeUsedApplet(appId: String)

    /**
     * 关闭所有小程序
     */
    fun closeApplets()

    /**
     * 获取当前web-view的User-Agent
     */
    fun getCurrentWebViewUserAgent(callback: FinCallback<String>)

    /**
     * 获取当前web-view的url
     */
    fun getCurrentWebViewURL(callback: FinCallback<String>)

    /**
     * 发送自定义消息
     */
    @Deprecated("user FinAppProcessClient.sendCustomEvent")
    fun sendCustomEvent(context: Context, params: String)

    /**
     * The non-deprecated sendCustomEvent, addressing an applet by appId instead of a Context.
     */
    fun sendCustomEvent(appId: String, params: String)

    /**
     * 获取小程序所在进程的id
     */
    fun getFinAppProcessId(appId: String): Int?

    fun getBindApplets(fetchBindAppletRequest: FetchBindAppletRequest, callback: FinCallback<FetchBindAppletResponse>)

    /**
     * Like searchApplet below, the result arrives through a typed FinCallback instead of a return
     * value.
     */
    fun getFavoriteApplets(favoriteAppletListRequest: FavoriteAppletListRequest, callback: FinCallback<FavoriteAppletListResp>)

    fun searchApplet(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>)

    /**
     * 获取小程序信息
     */
    fun getAppletInfo(appId: String): FinAppInfo?

    fun getAppletInfo(appId: String, appType: FinAppletType): FinAppInfo?

    /**
     * 获取正在运行的小程序信息
     */
    fun getAppletInfoFromRunning(appId: String): FinAppInfo?

    /**
     * 设置cookie
     */
    fun setCookie(context: Context, appId: String, url: String, cookie: String)

    /**
     * The overload below adds an AppletScopeManagerConfig to the same Context argument.
     */
    fun openPrivacyManage(context: Context)

    fun openPrivacyManage(context: Context, config: AppletScopeManagerConfig)

    /**
     * Reports through FinSimpleCallback rather than FinCallback, and needs the API server together
     * with the appId.
     */
    fun getPrivacyInfo(context: Context, apiServer: String, appId: String, callback: FinSimpleCallback<PrivacyInfo>)

    /**
     * 根据二维码解析小程序信息
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>)

    /**
     * Delivers the snapshot Bitmap asynchronously; the next overload adds a snapShotWholePage
     * flag.
     */
    fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>)

    fun captureAppletPicture(appId: String, snapShotWholePage: Boolean, callback: FinCallback<Bitmap>)

    /**
     * Targets one web view of the applet by webViewId; the function name and its parameters are
     * both nullable strings, and the String result comes back through the callback.
     */
    fun callJS(appId: String, funcName: String?, funcParams: String?, webViewId: Int, callback: FinCallback<String>)


    /**
     * Fetches several applets by id from one API server and reports a list of AppletDownLoadInfo;
     * the overload below adds an isBatchDownloadApplets flag.
     */
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, callback: FinSimpleCallback<List<AppletDownLoadInfo>>)

    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, isBatchDownloadApplets: Boolean, callback: FinSimpleCallback<List<AppletDownLoadInfo>>)

    /**
     * These path getters may return null; the temp, user-data and file-path getters each also have
     * an overload taking a FinAppletType.
     */
    fun getAppletSourcePath(context: Context, appId: String): String?

    fun getAppletTempPath(context: Context, appId: String): String?

    fun getAppletTempPath(context: Context, appId: String, appletType: FinAppletType): String?

    fun getAppletUserDataPath(context: Context, appId: String): String?

    fun getAppletUserDataPath(context: Context, appId: String, appletType: FinAppletType): String?

    /**
     * 根据文件路径获取文件，优先获取userData目录下的文件，若不存在，获取sourceCode目录下文件
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String?

    fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String, finAppletType: FinAppletType): String?

    fun getFinFileAbsolutePathCanNoExist(context: Context, appId: String, filePath: String): String?

    fun generateFinFilePath(filePath: String, pathType: FinFilePathType): String?

    fun generateTokenWithOriginText(originText: String): String

    /**
     * Takes a token and returns a non-null String, the opposite direction to
     * generateTokenWithOriginText.
     */
    fun originTextWithToken(token: String): String

    /**
     * Removes the cookie for one url of the applet; removeAllCookies below drops the url argument.
     */
    fun removeCookie(context: Context, appId: String, url: String)

    fun removeAllCookies(context: Context, appId: String)

    /**
     * Host callback, registered through setAppletSessionCallback, that receives only the appId of
     * the applet whose session became invalid.
     */
    interface AppletSessionCallback {
        fun onAppletSessionInvalid(appId: String)
    }

    /**
     * 关闭当前正在运行小程序，如存在自动执行返回上一界面，自动销毁小程序
     */
    fun finishAllRunningApplets()

    /**
     * Single-applet form of finishAllRunningApplets, selected by appId.
     */
    fun finishRunningApplet(appId: String)

    fun moveTaskToFront(appId: String)

    /**
     * Implemented by the host to answer named calls: params may be null, but the callback is
     * non-null and carries the String result.
     */
    interface AppletProcessCallHandler {
        fun onAppletProcessCall(name: String, params: String?, callback: FinCallback<String>)
    }
}
