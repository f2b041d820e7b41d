/*
 * Host-implemented bridge that the applet side calls for platform features: JS-SDK config, phone
 * number, avatar, sharing, contacts, feedback, app launch, cookies, user info, gray versions and
 * custom more-menu items. Requests that wait on the host answer through IAppletCallback; the
 * others return a Boolean or nullable data directly.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

import org.json.JSONObject

/**
 * 对应用暴露的接口
 */
interface IAppletHandler {

    interface IAppletCallback {
        /**
         * The result defaults to null, so onSuccess() may be called with no data.
         */
        fun onSuccess(result: JSONObject? = null)
        fun onCancel()
        fun onFailure()
    }

    fun getJSSDKConfig(json: JSONObject, callback: IAppletCallback)

    fun getPhoneNumber(callback: IAppletCallback)

    fun chooseAvatar(callback: IAppletCallback)

    fun contact(json: JSONObject): Boolean

    fun launchApp(appParameter: String?): Boolean

    fun feedback(bundle: Bundle): Boolean

    fun shareAppMessage(appInfo: String?, bitmap: Bitmap?, callback: IAppletCallback)

    /***
     * 获取webview自定义cookie
     */
    fun getWebViewCookie(appId: String): Map<String, String?>?

    /***
     * 获取小程序的额外信息
     */
    fun getUserInfo(): Map<String, String?>?

    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletCallback
    )

    /**
     * 右上角关闭按钮点击的回调
     */
    @Deprecated("Use IAppletLifecycleObserver.onClose() instead.")
    fun onNavigationBarCloseButtonClicked(appId: String)
}
