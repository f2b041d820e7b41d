/*
 * Runs exec at once unless a call within the last throttleTime is still pending; one shared flag
 * throttles every caller together.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler

@Volatile
private var pending: Boolean = false

/**
 * The handler binds to the looper of the first calling thread.
 */
private val handler: Handler by lazy {
    Handler()
}

fun runThrottled(throttleTime: Long, exec: () -> Unit) {
    if (!pending) {
        pending = true
        exec()
        handler.postDelayed({
            pending = false
        }, throttleTime)
    }
}
