/*
 * Lazily creates one main-looper Handler, runs an action at once when already on the main thread,
 * and otherwise posts it.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

val mainHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
}

fun runOnMainThread(action: () -> Unit) {
    if (isMainThread()) {
        action()
    } else {
        mainHandler.post { action() }
    }
}

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread === Thread.currentThread()
}

/**
 * The one [mainHandler].
 */
object MainThreadUtil {
    /**
     * Makes the same handler reachable from Java as a static call.
     */
    @JvmStatic
    fun getMainHandler(): Handler = mainHandler
}
