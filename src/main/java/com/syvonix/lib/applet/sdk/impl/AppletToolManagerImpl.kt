/*
 * Sends console log lines and analytics events from the host app into a running mini-app process.
 * addConsoleLog finds the applet's process by id and builds a console.* JavaScript URL. It hands
 * that URL to FinAppAIDLRouter, and ForwardingCallback relays the outcome to the caller.
 * reportEvent first needs the release build of the applet to be known. It then forwards the event
 * to the live process when one exists, and otherwise records it locally through eventRecorder.
 */
package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.limitLength
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.sdk.api.IAppletToolManager
import com.syvonix.lib.applet.utils.AppContextHolder
import com.syvonix.lib.applet.utils.MainThreadUtil
import org.json.JSONObject

internal class AppletToolManagerImpl : IAppletToolManager {

    /**
     * This tag is always passed as the first console argument, so every forwarded line shows it
     * before the message.
     */
    private val logPrefix = "[FromSDK]"

    // Forwards the IPC result to the caller on the main thread
    class ForwardingCallback(
        private val callback: FinSimpleCallback<String?>?
    ) : AppletCallback.ApiCallback() {
        /**
         * Null data becomes an empty string before the post, so onSuccess never receives null.
         */
        override fun onSuccess(data: String?) {
            MainThreadUtil.getMainHandler().post {
                callback?.onSuccess(data ?: "")
            }
        }

        override fun onError(code: Int, message: String?) {
            MainThreadUtil.getMainHandler().post {
                callback?.onError(code, message ?: "")
            }
        }

        /**
         * A cancel is not passed on, so in that case the caller gets neither onSuccess nor
         * onError.
         */
        override fun onCancel() {
        }

    }

    override fun addConsoleLog(
        logMsg: String,
        logLevel: IAppletToolManager.LogLevel,
        appletId: String,
        callback: FinSimpleCallback<String?>?
    ) {
        val finAppProcess = ProcessRegistry.instance.getProcessByAppId(appletId)
        // With no registered process there is nothing to run the script in. The caller gets error
        // 13022 at once, on the calling thread rather than through the main handler.
        if (finAppProcess == null) {
            val errorMsg =
                AppContextHolder.getAppContext()?.getString(R.string.fin_applet_not_find_by_id)
                    ?: "mini-app not found with appId"
            callback?.onError(13022, errorMsg.toErrorMessage())
            return
        }
        val logLevelStr = when (logLevel) {
            IAppletToolManager.LogLevel.LOG -> "log"
            IAppletToolManager.LogLevel.WARN -> "warn"
            IAppletToolManager.LogLevel.ERROR -> "error"
            IAppletToolManager.LogLevel.INFO -> "info"
        }
        // The message goes through limitLength(4096) before it is quoted.
        val rightStr = logMsg.limitLength(4096)
        // JSONObject.quote yields a double-quoted, escaped literal. U+2028 and U+2029 are valid
        // inside JSON strings but end a line in older JavaScript source, so they are escaped as
        // well.
        val quotedMsg = JSONObject.quote(rightStr)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        // Example: level WARN with message hi gives javascript:console.warn("[FromSDK]","hi").
        val js = "javascript:console.$logLevelStr(\"$logPrefix\",$quotedMsg)"
        try {
            FinAppAIDLRouter.executeJavaScript(
                finAppProcess,
                js,
                ForwardingCallback(callback)
            )
        } catch (e: Exception) {
            // A failure of the IPC call itself reaches the caller as error 9000, with the
            // localized text or the fallback text.
            e.printStackTrace()
            val errorMsg = AppContextHolder.getAppContext()?.getString(R.string.fin_applet_error_code_unknown)
                ?: "unknown error"
            callback?.onError(9000, errorMsg)
        }
    }

    override fun reportEvent(appletId: String, eventId: String, data: JSONObject): Boolean {
        val appClient = FinAppClient.finAppManager ?: return false
        val finApplet =
            appClient.getApplet(appletId, com.syvonix.lib.applet.modules.store.FinAppletType.RELEASE)
                ?: return false
        // This writes into the caller's JSONObject, so the event name travels in the payload on
        // both paths below.
        data.put("eventName", eventId)

        val process = ProcessRegistry.instance.getProcessByAppId(appletId)
        // With no running process, the event is recorded with the applet's stored metadata and the
        // current time. A missing sequence becomes -1 and missing text fields become empty
        // strings.
        if (process == null) {
            ExtDataEventInfo.createExtInfo()
            eventRecorder
                .record(
                    finApplet.id ?: "",
                    finApplet.version ?: "",
                    finApplet.sequence.orDefault(-1),
                    finApplet.inGrayRelease,
                    finApplet.frameworkVersion ?: "",
                    finApplet.groupId ?: "",
                    finApplet.apiUrl,
                    System.currentTimeMillis(),
                    data.toString()
                )
        } else {
            FinAppAIDLRouter.reportEvent(process, eventId, data.toString())
        }
        // True means the event was handed on, not that it was delivered.
        return true
    }
}
