package com.syvonix.lib.applet.stream.config

/**
 * Says whether an applet loads its packages as streams (.ftpkg files read in place) rather than
 * from unzipped directories. Nothing in the SDK turns stream loading on for an applet, so every
 * applet loads from its unzipped files.
 */
object StreamLoadConfig {
    @JvmStatic
    fun isStreamLoadEnabled(appId: String?): Boolean = false
}
