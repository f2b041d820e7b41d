/*
 * Receives upload progress as cumulative bytes written, the total, and whether both match.
 */
package com.syvonix.lib.applet.utils

internal interface ProgressListener {
    fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean)
}
