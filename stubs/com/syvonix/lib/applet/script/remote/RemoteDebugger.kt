/*
 * Stand-in for the remote debugger link of the debugger engine: no remote debugging tool or its
 * server is served. Handed the engine's handler, it plays the link coming up: the engine makes its
 * V8 thread and is ready, with no debugger attached.
 */
package com.syvonix.lib.applet.script.remote

import android.app.Activity
import android.os.Handler

object RemoteDebugger {

    /** The engine's messages: make the V8 thread; the engine is ready. */
    private const val INIT_V8_THREAD = 3
    private const val ENGINE_READY = 4

    fun connect(activity: Activity, appId: String, channelId: String?, url: String?) {
    }

    fun setHandler(handler: Handler) {
        handler.sendEmptyMessage(INIT_V8_THREAD)
        handler.sendEmptyMessage(ENGINE_READY)
    }
}
