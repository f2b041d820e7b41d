/*
 * Runs work in one of two ways. One is a single cached thread pool shared by the whole file,
 * created on first use, which starts threads as needed and reuses idle ones. The other is posting
 * to a context's main looper. The extensions wrap these two paths for any receiver, for contexts
 * and for services. Only doAsync returns a Future.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Service
import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/* Background and deferred runners. */

private val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

object AsyncExecutor {
    /** Runs [task] on a background thread. */
    operator fun invoke(task: () -> Unit) {
        // execute returns nothing, so an exception thrown by the task never reaches the caller.
        executor.execute(task)
    }

    /** Runs [task] later on the main thread of [context], after the current work there. */
    @JvmStatic
    fun execute(context: Context, task: (Context) -> Unit) {
        // Creates a new Handler on every call. Posting queues the task behind messages already
        // waiting, even when the caller is on the main thread.
        Handler(context.mainLooper).post { task(context) }
    }
}

/** Runs [task] on a background thread. */
fun <T> T.execute(task: T.() -> Unit) {
    executor.execute { task() }
}

/** Runs [task] later on the main thread, since a context's work touches its views. */
fun Context.execute(task: Context.() -> Unit) = AsyncExecutor.execute(this) { it.task() }

/** Runs [task] on a background thread; the future lets the caller wait for or cancel it. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = executor.submit<Unit> { task() }

/** Runs [task] on a background thread, off the service's binder or main thread. */
fun Service.asyncExecutor(task: () -> Unit) = AsyncExecutor(task)
