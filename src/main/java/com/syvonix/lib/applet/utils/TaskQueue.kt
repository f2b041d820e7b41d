/*
 * Collects Runnables, each with an optional delay, under a lock and hands them out in one batch
 * through consumeAll, which empties the queue. The list is created on the first enqueue and reset
 * to null after each drain.
 */
package com.syvonix.lib.applet.utils

import java.util.ArrayList

/**
 * 暂存任务，由 consumeAll 一次性取出并处理
 */
class TaskQueue {

    private var tasks: MutableList<Task>? = null

    class Task(
        val runnable: Runnable,
        val delayMillis: Long
    )

    fun post(runnable: Runnable) {
        postDelayed(runnable, 0)
    }

    /**
     * Inserts at index 0, so successive front posts end up newest first: posting A then B yields
     * B, A.
     */
    fun postAtFront(runnable: Runnable) {
        enqueue(runnable, 0, true)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        enqueue(runnable, delayMillis, false)
    }

    private fun enqueue(runnable: Runnable, delayMillis: Long, atFront: Boolean) {
        val task = Task(runnable, delayMillis)
        synchronized(this) {
            if (tasks == null) {
                tasks = ArrayList()
            }

            if (atFront) {
                tasks!!.add(0, task)
            } else {
                tasks!!.add(task)
            }

        }
    }

    fun clear() {
        synchronized(this) {
            tasks?.clear()
        }
    }

    fun consumeAll(action: (Task) -> Unit) {
        synchronized(this) {
            val tasks = tasks?.toList()
            this.tasks = null
            tasks?.forEach(action)
        }
    }

}
