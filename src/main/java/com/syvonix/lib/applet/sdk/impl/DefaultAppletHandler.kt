/*
 * Supplies a do-nothing IAppletHandler that a host can subclass to override only what it supports.
 * Queries return null or false, and methods that take an IAppletCallback finish it at once with
 * cancel, an empty success or a failure.
 */
package com.syvonix.lib.applet.sdk.impl

import android.graphics.Bitmap
import android.os.Bundle

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler.IAppletCallback

import org.json.JSONObject

open class DefaultAppletHandler : IAppletHandler {

    override fun getWebViewCookie(appId: String): Map<String, String>? {
        return null
    }

    override fun getUserInfo(): Map<String, String>? {
        return null
    }

    /**
     * False tells the caller the app launch was not handled.
     */
    override fun launchApp(appParameter: String?): Boolean {
        return false
    }

    /**
     * Empty body, so a close-button click does nothing here.
     */
    @Deprecated("Use IAppletLifecycleObserver.onClose() instead.")
    override fun onNavigationBarCloseButtonClicked(appId: String) {
    }

    override fun shareAppMessage(
        appInfo: String?, bitmap: Bitmap?, callback: IAppletCallback
    ) {
        // Sharing ends as cancelled rather than as success or failure.
        callback.onCancel()
    }

    /**
     * The callback is never invoked here, so nothing reports completion unless a subclass
     * overrides this.
     */
    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletCallback
    ) {
    }

    override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? {
        return null
    }

    override fun feedback(bundle: Bundle): Boolean {
        return false
    }

    override fun contact(json: JSONObject): Boolean {
        return false
    }

    override fun getPhoneNumber(callback: IAppletCallback) {
        // Succeeds with a JSONObject holding no keys.
        callback.onSuccess(JSONObject())
    }

    override fun getJSSDKConfig(json: JSONObject, callback: IAppletCallback) {
        callback.onSuccess(JSONObject())
    }

    override fun chooseAvatar(callback: IAppletCallback) {
        // Avatar choice always reports failure and passes no details.
        callback.onFailure()
    }

    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }

}
