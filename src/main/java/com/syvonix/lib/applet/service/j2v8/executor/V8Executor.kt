/*
 * Contract for running tasks on one V8 runtime: start it, queue tasks, shut it down.
 */
package com.syvonix.lib.applet.service.j2v8.executor

/**
 * Owns one V8 runtime and the thread it must be used on; tasks run there in order.
 */
interface V8Executor {

    fun start()

    fun execute(task: () -> Unit)

    fun shutdown()
}
