/*
 * Runs ScheduledTask instances on one lazily created java.util.Timer thread and keeps them in a
 * SparseArray keyed by taskId, so a task can later be cancelled by id alone. The lookup map and
 * the Timer are shared by every schedule and cancel call.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import android.util.SparseArray

import java.util.Timer

class TimerScheduler {

    private val timer by lazy {
        Timer()
    }

    private val timerTasks by lazy {
        SparseArray<ScheduledTask>()
    }

    fun schedulePeriodic(timerTask: ScheduledTask) {
        // A second task with the same taskId replaces the first in the map, so cancelTask then
        // reaches only the newer one.
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.scheduleAtFixedRate(timerTask, timerTask.delay, timerTask.period)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.schedule(timerTask, timerTask.delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelTask(taskId: Int) {
        val timerTask = timerTasks[taskId]
        timerTask?.cancel()
        timerTasks.remove(taskId)
    }

    fun cancelAll() {
        // A cancelled Timer accepts no new tasks, so later schedule calls throw and are only
        // printed.
        timer.cancel()
        timerTasks.clear()
    }
}
