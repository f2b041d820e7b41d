/*
 * A TimerTask that hands itself to its callback on each run, carrying id, group, delay and period.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import java.util.TimerTask

class ScheduledTask(
    val taskId: Int,
    val groupId: Int,
    val delay: Long,
    val period: Long,
    private val action: (ScheduledTask) -> Unit
) : TimerTask() {
    override fun run() {
        action(this)
    }
}
