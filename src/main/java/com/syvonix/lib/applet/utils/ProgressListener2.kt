package com.syvonix.lib.applet.utils

interface ProgressListener2 {
    fun onProgress(bytesRead: Long, length: Long, finished: Boolean)
}
