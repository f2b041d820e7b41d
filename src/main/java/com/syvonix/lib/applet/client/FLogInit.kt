/*
 * Extends FLog with an init that copies the SDK config's log switches, level, folder and retention
 * into a fresh FLogConfig. It passes that config to FLog's own init and returns its result.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.FLogConfig
import com.syvonix.lib.applet.modules.log.IFLog

/**
 * Starts [FLog] with the log settings of the SDK's config. Kept beside [FinAppConfig] so that the
 * log itself does not wait on the config class.
 */
fun FLog.init(context: Context, fLog: IFLog?, finAppConfig: FinAppConfig): Boolean =
    init(context, fLog, FLogConfig().apply {
        enableLog = finAppConfig.isEnableLog
        enableXLogConsole = finAppConfig.isEnableXLogConsole
        // A null level keeps FLogConfig's default level.
        logLevel = finAppConfig.logLevel ?: logLevel
        logPath = finAppConfig.xLogDir
        logMaxAliveSec = finAppConfig.logMaxAliveSec
    })
