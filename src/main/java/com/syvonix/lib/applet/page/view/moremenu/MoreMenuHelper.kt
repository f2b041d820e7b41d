/*
 * Backs the applet's more-menu: the public static entry points cast a Context to
 * FinAppHomeActivity and hand off to internal overloads that work through its appHost. Menu
 * queries, menu-item clicks and forwarding each build a JSON payload from the app info and the
 * current page, then send it over the host's service JS bridge. Only checkMenus reads a reply, and
 * it adds the page's favorite state to share items. The other actions open the scope-setting,
 * about or feedback screens, toggle the favorite, load a share handler by reflection, restart the
 * applet, or write the per-applet debug flag and close the activity.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.ActivityIntents
import com.syvonix.lib.applet.modules.ext.LayoutDirectionUtil
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.showToast
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.sdk.api.IShareAppletHandler
import com.syvonix.lib.applet.storage.debug.DebugModeStore
import com.syvonix.lib.applet.service.favorite.FavoriteManager
import com.syvonix.lib.applet.utils.AppContextHolder
import com.syvonix.lib.applet.utils.LocaleUtils
import com.syvonix.lib.applet.utils.MainThreadUtil
import org.json.JSONArray
import org.json.JSONObject

object MoreMenuHelper {
    // 查询当前页面的菜单列表，结果通过 callback 返回
    @JvmStatic
    fun checkMenus(context: Context, menuIds: List<String>, callback: (JSONArray) -> Unit) {
        // The cast throws ClassCastException for any other Context. Passing null as the webview id
        // makes the internal overload fall back to the current page's id.
        checkMenus(context as FinAppHomeActivity, null, menuIds, callback)
    }

    const val KET_MINI_PROGRAM_TYPE_MENU_DATA_CALLBACK_ID = "miniProgramTypeMenuDataCallbackId"

    // 小程序菜单数据接口
    @JvmStatic
    fun getMiniProgramTypeMenuData(
        context: Context,
        menuId: String?,
        callback: (String?, String?, String?, String?, Bitmap?) -> Unit
    ) {
        // The callback is stored under its own hash code, and that key is put into the payload
        // sent over the bridge. Two callbacks with equal hash codes share one key, so the later
        // one replaces the earlier.
        val key = callback.hashCode().toString()
        miniProgramTypeMenuDataCallbacks[key] = callback
        miniProgramTypeMenuItemClick(context as FinAppHomeActivity, menuId, getMiniProgramTypeMenuDataCallbackId = key)
    }

    // 小程序菜单转发（onShareAppMessage）
    // title 小程序的标题
    // desc  小程序的描述
    // imageUrl  小程序的缩略图
    // path 默认为当前页面路径
    // webViewUrl 默认为webView当前的url(h5页面的url)
    @JvmStatic
    fun invokeForwardMenuAction(context: Context) {
        // This cast also throws for any Context that is not a FinAppHomeActivity.
        invokeForwardMenuAction((context as FinAppHomeActivity).appHost)
    }

    // 前往意见反馈页面
     @JvmStatic
    fun goToFeedbackPage(context: Context) {
        // Unlike the other entry points, this one checks the type, so any other Context is ignored
        // without error.
        if(context is FinAppHomeActivity) goToFeedbackPage(context.appHost)
    }

    @JvmStatic
    fun goToSettingPage(context: Context, appId: String, appTitle: String) {
        // The appId is sent under two extra keys, appId and fin_app_id, next to the title.
        context.startActivity(
            ActivityIntents.createIntent(
                context, AppletScopeSettingActivity::class.java,
                arrayOf("appId" to appId, "fin_app_id" to appId, "appTitle" to appTitle)
            )
        )
    }

    @JvmStatic
    fun goToAboutPage(context: Context, appId: String) {
        context.startActivity(
            ActivityIntents.createIntent(
                context, AboutAppletActivity::class.java,
                arrayOf("appId" to appId, "fin_app_id" to appId)
            )
        )
    }

    @JvmStatic
    fun isEnableAppletDebug(context: Context): Boolean = isEnableAppletDebug(context as FinAppHomeActivity)

    @JvmStatic
    fun setEnableAppletDebug(context: Context, enableAppletDebug: Boolean) = setEnableAppletDebug(context as FinAppHomeActivity, enableAppletDebug)

    /**
     * Sends an onMenuButtonList event with no reply callback. Every argument except the activity
     * is optional and falls back to the app info or the current page.
     */
    internal fun miniProgramTypeMenuItemClick(
        activity: FinAppHomeActivity,
        menuId: String? = null,
        pagePath: String? = null,
        pageWebViewId: Int? = null,
        htmlWebViewUrl: String? = null,
        from: String = "menu",
        getMiniProgramTypeMenuDataCallbackId: String? = null
    ) {
        val finAppInfo = activity.appHost.finAppInfo
        // Falls back from the given path to the current page's path. When there is no current
        // page, the path is an empty string.
        val realPagePath = pagePath ?: activity.appHost.currentPage()?.pagePath ?: ""
        // If neither an id nor a current page exists, orZero turns the null into webview id 0.
        val realWebViewId = pageWebViewId ?: activity.appHost.currentPage()?.webViewId.orZero
        val data = JSONObject().apply {
            put("menuId", menuId ?: "")
            put("title", finAppInfo.appTitle ?: "")
            put("desc", finAppInfo.appDescription ?: "")
            put("imageUrl", finAppInfo.appThumbnail ?: "")
            // Cuts at the last dot, so "pages/home/index.html" becomes "pages/home/index". A path
            // with no dot is kept whole.
            put("path", realPagePath.substringBeforeLast('.', realPagePath))
            put("from", from)
            val webLayout = activity.appHost.currentPage()?.pageCore?.htmlWebLayout
            // A URL is read from the page's HTML web layout only when none is passed in and
            // LayoutDirectionUtil reports that layout as ready.
            val finalWebViewUrl = htmlWebViewUrl ?: webLayout?.takeIf { LayoutDirectionUtil.isLayoutReady(it) }?.url
            // isNetworkUrl is false for null and for anything that is not http or https, so in
            // those cases the webViewUrl key is left out.
            if (URLUtil.isNetworkUrl(finalWebViewUrl)) {
                put("webViewUrl", finalWebViewUrl)
            }
            getMiniProgramTypeMenuDataCallbackId?.let { put(KET_MINI_PROGRAM_TYPE_MENU_DATA_CALLBACK_ID, it) }
        }
        activity.appHost.sendToServiceJSBridge("onMenuButtonList", data.toString(), realWebViewId, null)
    }

    internal fun checkMenus(
        activity: FinAppHomeActivity,
        pageWebViewId: Int?,
        menuIds: List<String>,
        callback: (JSONArray) -> Unit
    ) {
        // The requested ids travel as a JSON array under menuIds. The reply is expected to be a
        // JSON array of menu objects.
        val data = JSONObject().put("menuIds", JSONArray(menuIds))
        val realWebViewId = pageWebViewId ?: activity.appHost.currentPage()?.webViewId.orZero
        activity.appHost
            .sendToServiceJSBridge("onMenuButtonList", data.toString(), realWebViewId, ValueCallback<String> eventValueCallback@{
                // A null or blank reply still calls the callback once, with an empty array.
                if (it.isNullOrBlank()) {
                    callback(JSONArray())
                    return@eventValueCallback
                }
                // Text that fails to parse is logged and treated as an empty array, so the caller
                // always gets an array.
                val menuJson = try {
                    JSONArray(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    JSONArray()
                }
                val length = menuJson.length()
                if (length < 1) {
                    callback(menuJson)
                    return@eventValueCallback
                }
                // Null when there is no current page or pageCore. In that case share items are
                // passed on without a value field.
                val isFavorite = activity.appHost.currentPage()?.pageCore?.isFavorite
                for (index in 0 until length) {
                    // Each menu object whose eventName is onShareAppMessage gets value set to the
                    // favorite flag. For example, when isFavorite is false, the elvis branch
                    // writes false.
                    menuJson.optJSONObject(index)?.takeIf { it.optString("eventName") == "onShareAppMessage" }?.also {
                        isFavorite?.takeIf { it }?.also { _ -> it.put("value", true) }
                            ?: isFavorite?.takeIf { !it }?.also { _ -> it.put("value", false) }
                    }
                }
                callback(menuJson)
            })
    }

    internal fun goToFeedbackPage(host: Host, block: ((Bundle) -> Boolean)? = null) {
        val finAppInfo = host.finAppInfo
        goToFeedbackPage(host.activity, finAppInfo, block)
    }

    /**
     * Sends onShareAppMessage with the same title, description, thumbnail, path and URL rules as a
     * menu click, but with no menuId or callback id.
     */
    internal fun invokeForwardMenuAction(
        host: Host,
        pagePath: String? = null,
        pageWebViewId: Int? = null,
        htmlWebViewUrl: String? = null,
        from: String = "menu"
    ) {
        val finAppInfo = host.finAppInfo
        val page = host.currentPage()
        val realPagePath = pagePath ?: page?.pagePath ?: ""
        val realWebViewId = pageWebViewId ?: page?.webViewId.orZero
        val data = JSONObject().apply {
            put("title", finAppInfo.appTitle ?: "")
            put("desc", finAppInfo.appDescription ?: "")
            put("imageUrl", finAppInfo.appThumbnail ?: "")
            // Removes every ".html" instead of cutting at the last dot. "pages/a.json" stays as it
            // is, while the menu-click path would become "pages/a".
            put("path",  realPagePath.replace(".html",""))
            put("from", from)

            val webview = page?.pageCore?.htmlWebLayout
            val finalUrl = htmlWebViewUrl ?: webview?.takeIf {
                LayoutDirectionUtil.isLayoutReady(it)
            }?.url
            if (URLUtil.isNetworkUrl(finalUrl)) {
                put("webViewUrl", finalUrl)
            }
        }
        host.sendToServiceJSBridge("onShareAppMessage", data.toString(), realWebViewId, null)
    }

    internal fun requestAppletFavoriteStateChange(activity: FinAppHomeActivity) {
        val favoriteManager = FavoriteManager.getInstance()
        val host = activity.appHost

        // A null result means the state is unknown, and then nothing is changed and no toast is
        // shown.
        val isFavorite = favoriteManager.isFavorite(host.finAppConfig.userId, host.appId)
        if (isFavorite != null) {
            if (isFavorite) {
                favoriteManager.cancelFavorite(host, {
                    activity.showToast(activity.getString(R.string.fin_applet_more_menu_cancel_favorite_success))
                }, {
                    activity.showToast(activity.getString(R.string.fin_applet_more_menu_cancel_favorite_fail))
                })
            } else {
                favoriteManager.addFavorite(host, {
                    activity.showToast(activity.getString(R.string.fin_applet_more_menu_favorite_success))
                }, {
                    activity.showToast(activity.getString(R.string.fin_applet_more_menu_favorite_fail))
                })
            }
        }
    }

    internal fun showShareAppletDialog(activity: FinAppHomeActivity, appletPagePath: String) {
        try {
            val host = activity.appHost
            val finAppInfo = host.finAppInfo
            val className = FinAppEnv.finAppConfig.shareAppletHandlerClass
            // With no configured class name, a built-in handler is created through a constructor
            // that takes the Host. Otherwise the configured class is built through its no-argument
            // constructor.
            val handler = if (className.isNullOrEmpty()) {
                Class.forName("com.syvonix.mop.share.ShareAppletHandler")
                    .getConstructor(Host::class.java).newInstance(host) as IShareAppletHandler
            } else {
                Class.forName(className).newInstance() as IShareAppletHandler
            }
            // The share event is recorded before the handler runs. If loading or creating the
            // handler throws, the catch below ends the call with neither done.
            recordAppletShareEvent(activity, finAppInfo)
            handler.onShareApplet(activity, finAppInfo, appletPagePath)
        } catch (ignored: Exception) {
        }
    }

    private fun recordAppletShareEvent(activity: FinAppHomeActivity, appInfo: FinAppInfo) {

        // Missing start params give an empty scene and, through orZero, a share depth of 0.
        val shareScene = appInfo.startParams?.scene ?: ""

        val shareDepth = appInfo.startParams?.shareDepth.orZero
        ExtDataEventInfo.createExtShareInfo(activity, shareScene, shareDepth)

        eventRecorder.recordShareEvent(
            appId = appInfo.appId ?: "",
            appVersion = appInfo.appVersion ?: "",
            sequence = appInfo.sequence.orZero,
            appIsGray = appInfo.isGrayVersion,
            frameworkVersion = appInfo.frameworkVersion ?: "",
            groupId = appInfo.groupId ?: "",
            apiServer = activity.appHost.getServerConfig().apiServer,
            timeStamp = System.currentTimeMillis()
        )
    }

    internal fun restartApplet(activity: FinAppHomeActivity) {
        activity.appHost.restart()
    }

    @Suppress("DEPRECATION")
    internal fun goToFeedbackPage(
        activity: Activity, finAppInfo: FinAppInfo, block: ((Bundle) -> Boolean)? = null
    ) {
        val appName = AppContextHolder.getAppName(activity)
        val appVersion = finAppInfo.appVersion
        val sysType = androidSystemVersion
        val deviceBrand = Build.BRAND
        val deviceModel = Build.MODEL
        // Keeps only the last path segment of the avatar, so ".../img/logo.png" becomes
        // "logo.png".
        val appLogo = finAppInfo.appAvatar?.substringAfterLast("/")
        val language = LocaleUtils.getLocale().language

        // The block receives the device and app details first. It returns true to take over, and
        // false or a null block opens the built-in feedback screen.
        if (block == null || !block(Bundle().apply {
                putString("appName", appName)
                putString("appVersion", appVersion)
                putString("sdkVersion", "2.45.11")
                putString("sysType", sysType)
                putString("deviceBrand", deviceBrand)
                putString("deviceModel", deviceModel)
                putString("appLogo", appLogo)
                putString("lang", language)
            })
        ) {
            // A null appId is passed on as an empty string.
            FeedBackAppletActivity.start(activity, finAppInfo.appId ?: "")
        }
    }

    internal fun isEnableAppletDebug(activity: FinAppHomeActivity): Boolean {
        val host = activity.appHost
        // Reads the flag stored under host.appId.
        return DebugModeStore(activity, host.appId).isEnabled
    }

    internal fun setEnableAppletDebug(activity: FinAppHomeActivity, enableAppletDebug: Boolean) {
        val host = activity.appHost
        // When the config fixes debug mode as enabled or forbidden, the stored flag is left
        // untouched, with no toast and no finish.
        if (host.finAppConfig.appletDebugMode == FinAppConfig.AppletDebugMode.appletDebugModeEnable
            || host.finAppConfig.appletDebugMode == FinAppConfig.AppletDebugMode.appletDebugModeForbidden
        ) {
            return
        }
        // Writes under finAppInfo.appId, or an empty string when it is null. The value just
        // written chooses the toast text.
        DebugModeStore(activity, host.finAppInfo.appId ?: "").apply {
            isEnabled = enableAppletDebug
            if (isEnabled) {
                activity.showToast(activity.getString(R.string.fin_applet_debug_mode, activity.getString(R.string.fin_applet_debug_mode_enable)))
            } else {
                activity.showToast(activity.getString(R.string.fin_applet_debug_mode, activity.getString(R.string.fin_applet_debug_mode_disable)))
            }
            // The activity is finished 1500 ms later through the main-thread handler, after the
            // toast has been requested.
            MainThreadUtil.getMainHandler().postDelayed({ activity.finish() }, 1500L)
        }
    }

    private const val TAG = "MoreMenuHelper"
}
