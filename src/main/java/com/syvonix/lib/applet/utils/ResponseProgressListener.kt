/*
 * A progress callback taking the bytes read, a length and a finished flag.
 */
package com.syvonix.lib.applet.utils

interface ResponseProgressListener {
    fun onProgress(bytesRead: Long, length: Long, finished: Boolean)
}
