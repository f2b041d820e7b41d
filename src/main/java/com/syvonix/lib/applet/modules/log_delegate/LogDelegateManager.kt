/*
 * Keeps one optional delegate, built by reflection from the class name in
 * FinAppConfig.logDelegate, and passes it each message with a millisecond timestamp, level and
 * tag; dispatchLog returns false while no delegate is set.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig
import java.text.SimpleDateFormat
import java.util.Locale

internal object LogDelegateManager {
    private var logDelegate:IAppletLogDelegate? = null
    private val sdf:SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA) }

    fun loadDelegate(finAppConfig: FinAppConfig) {
        finAppConfig.logDelegate.let {
            if (it.isNullOrEmpty()) return
            try {
                // A class of the wrong type becomes null through as?; other failures only print a
                // stack trace.
                logDelegate = Class.forName(it).newInstance() as? IAppletLogDelegate
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dispatchLog(level: String, tag: String, msg: String): Boolean {
        return logDelegate?.let {
            it.logMessage("[${sdf.format(System.currentTimeMillis())}] [$level] [miniprogram:$tag] $msg")
            true
        } ?: return false
    }
}
