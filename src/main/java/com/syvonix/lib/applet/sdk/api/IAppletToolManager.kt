/*
 * Console lines carry one of four levels and an applet id; reportEvent returns a Boolean.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import org.json.JSONObject

/** Developer tools for running applets: console lines and report events. */
interface IAppletToolManager {
    enum class LogLevel { LOG, WARN, ERROR, INFO }

    /**
     * The callback is optional and receives a nullable string.
     */
    fun addConsoleLog(message: String, level: LogLevel, appletId: String, callback: FinSimpleCallback<String?>?)

    fun reportEvent(appletId: String, eventId: String, data: JSONObject): Boolean
}
