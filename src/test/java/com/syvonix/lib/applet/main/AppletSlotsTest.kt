/*
 * Reads the manifest through the package manager to check the process split for each of the five
 * slots, 0 to 4.
 */
package com.syvonix.lib.applet.main

import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppletSlotsTest {

    /** Slot n: its applet screen and its pre-launch service run in :FinApp<n>; MainHome runs in the host process. */
    @Test
    fun eachSlotRunsInItsOwnProcess() {
        val context = RuntimeEnvironment.getApplication()
        val pm = context.packageManager
        val pkg = context.packageName
        for (n in 0..4) {
            val home = pm.getActivityInfo(ComponentName(pkg, "$pkg.main.FinAppHomeActivity\$AppHome$n"), 0)
            assertEquals("$pkg:FinApp$n", home.processName)
            // preLaunchServiceClassList is indexed by slot, so its order must match AppHome<n>:
            // entry n has to run in :FinApp<n> beside that slot's activity.
            val service = pm.getServiceInfo(ComponentName(context, PreLaunchService.preLaunchServiceClassList[n]), 0)
            assertEquals("$pkg:FinApp$n", service.processName)
            // MainHome<n> stays in the process named by the bare package.
            val main = pm.getActivityInfo(ComponentName(pkg, "$pkg.main.FinAppHomeActivity\$MainHome$n"), 0)
            assertEquals(pkg, main.processName)
        }
    }
}
