/*
 * Confines one V8 runtime to a single HandlerThread, where every task is posted and runs in order.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8

/**
 * Runs the runtime on its own thread: start creates it there and hands it to setupV8 before any
 * task; shutdown releases it after the tasks already posted.
 */
abstract class DefaultV8Executor(activity: Activity) : V8Executor {

    private val thread = HandlerThread("v8Thread")
    /**
     * Set in start; calling execute before start throws UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler
    private var v8: V8? = null

    abstract fun setupV8(v8: V8)

    override fun start() {
        thread.start()
        handler = Handler(thread.looper)
        // Posted as the first task, so setupV8 runs before anything posted after start.
        execute {
            val runtime = V8.createV8Runtime()
            v8 = runtime
            setupV8(runtime)
        }
    }

    override fun execute(task: () -> Unit) {
        handler.post(task)
    }

    override fun shutdown() {
        // The release is queued behind earlier tasks, and quitSafely lets them finish before the
        // looper stops.
        execute { v8?.release(false) }
        thread.quitSafely()
    }
}
