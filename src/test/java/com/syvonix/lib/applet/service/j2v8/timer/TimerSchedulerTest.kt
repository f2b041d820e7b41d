/*
 * Runs one short timeout, one repeating interval and one timeout due after 200 ms on real
 * wall-clock time. It then cancels the interval and the pending timeout, and checks that firing
 * stops at once.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The engine's setTimeout/setInterval timers. */
@RunWith(RobolectricTestRunner::class)
class TimerSchedulerTest {

    @Test
    fun timeoutFiresOnceIntervalRepeatsUntilCleared() {
        val scheduler = TimerScheduler()
        val fired = CopyOnWriteArrayList<Int>()
        scheduler.scheduleOnce(ScheduledTask(1, 7, 10, 0) { fired += it.taskId })
        scheduler.schedulePeriodic(ScheduledTask(2, 7, 0, 10) { fired += it.taskId })
        scheduler.scheduleOnce(ScheduledTask(3, 7, 200, 0) { fired += it.taskId })
        Thread.sleep(100)
        scheduler.cancelTask(2)
        scheduler.cancelTask(3)
        // The 20 ms pause lets any tick already under way finish before the count is taken. The
        // later 250 ms sleep outlasts task 3's 200 ms start, so an unchanged size shows both
        // cancellations held.
        Thread.sleep(20)
        val afterClear = fired.size
        Thread.sleep(250)

        assertEquals(1, fired.count { it == 1 })
        assertTrue(fired.count { it == 2 } > 2)
        assertEquals(afterClear, fired.size)
        scheduler.cancelAll()
    }
}
