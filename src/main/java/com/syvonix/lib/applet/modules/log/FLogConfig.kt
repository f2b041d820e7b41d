/*
 * Mutable logging settings; defaults disable logging, set LEVEL_NONE and enable console output.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.xlog.XLogLevel

class FLogConfig {
    var enableLog = false
    var logPath: String? = null
    var logMaxAliveSec: Long = 0
    var enableXLogConsole = true
    var appId: String? = null
    var logLevel = XLogLevel.LEVEL_NONE
}
