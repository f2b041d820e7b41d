/*
 * Fixed answers for callers of the stream path: every id, null included, reports false, and
 * preparing does nothing, so the unzipped path is always taken.
 */
package com.syvonix.lib.applet.stream.load

/**
 * Says whether an applet loads its packages as streams (.ftpkg files read in place) rather than
 * from unzipped directories. Nothing in the SDK downloads .ftpkg packages or turns stream loading
 * on for an applet, so every applet loads from its unzipped files.
 */
object StreamLoadManager {
    @JvmStatic
    fun isStreamLoadEnabled(appId: String?): Boolean = false

    /** Called before a package is read in place; packages are opened on each read, so nothing is set up. */
    @JvmStatic
    fun prepare() {
    }
}
