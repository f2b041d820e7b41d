/*
 * Lists the host-facing calls available in an applet process: string calls in both directions
 * between the main process and this one, screenshots, finfile path resolution, privacy info, the
 * current WebView's URL and user agent, custom events, and the float window config. Results that
 * depend on the running applet come back through callbacks.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

/** The host's calls into the applet that runs in the current (applet) process. */
interface IAppletProcessApiManager {
    /** Handles calls that the main process makes into this applet process (callInAppletProcess). */
    interface MainProcessCallHandler {
        /**
         * Gets the name and optional params string of a call from the main process and answers
         * with a string through the callback.
         */
        fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String>)
    }

    fun setAppletProcessHandler(appletProcessHandler: IAppletProcessHandler)

    fun setMainProcessCallHandler(mainProcessCallHandler: MainProcessCallHandler)

    /**
     * The callback may be null when the caller needs no answer.
     */
    fun callInMainProcess(name: String, params: String?, callback: FinCallback<String>?)

    fun captureAppletPicture(appId: String, snapShotWholePage: Boolean, callback: FinCallback<Bitmap?>)

    val appletInfo: FinAppInfo?

    val currentAppletId: String?

    fun getFinFileAbsolutePath(finFilePath: String): String?

    fun getPrivacyInfo(context: Context, callback: FinSimpleCallback<PrivacyInfo>)

    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    fun sendCustomEvent(params: String)

    fun updateFloatWindowConfig(floatWindowConfig: FinAppConfig.UIConfig.FloatWindowConfig)
}
