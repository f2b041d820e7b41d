/*
 * Host hooks for an applet's open-type buttons: the asynchronous ones answer through
 * IAppletCallback, the rest return a Boolean.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import org.json.JSONObject

/**
 * The host's handlers for the open-type buttons of an applet; when set, it takes precedence over
 * the same calls of [IAppletHandler].
 */
interface IAppletOpenTypeHandler {
    fun getPhoneNumber(callback: IAppletHandler.IAppletCallback)

    fun chooseAvatar(callback: IAppletHandler.IAppletCallback)

    fun contact(json: JSONObject): Boolean

    fun launchApp(appParameter: String?): Boolean

    fun feedback(bundle: Bundle): Boolean

    /**
     * The applet's info string and an optional bitmap are given for sharing; the outcome goes to
     * the callback.
     */
    fun shareAppMessage(appInfo: String?, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback)
}
