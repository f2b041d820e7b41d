package com.syvonix.lib.applet.sdk.location

import android.Manifest
import android.app.Notification
import com.syvonix.lib.applet.modules.AppletFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 41: an applet's screen starts its own location service, which shows its notification until stopped. */
@RunWith(RobolectricTestRunner::class)
class FinAppLocationForegroundServiceTest {

    @Test
    fun appletScreenStartsAndStopsItsLocationService() {
        val app = RuntimeEnvironment.getApplication()
        val gate = AppletFixture()
        try {
            val home = gate.open(gate.info("l1"))
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            FinAppLocationForegroundService.startLocationService(home)
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            val start = shadowOf(app).nextStartedService
            assertEquals(FinAppLocationForegroundService.FinApp0::class.java.name, start.component!!.className)

            val controller = Robolectric.buildService(FinAppLocationForegroundService.FinApp0::class.java, start).create().startCommand(0, 1)
            val service = shadowOf(controller.get())
            assertEquals(1002, service.lastForegroundNotificationId)
            assertEquals("Demo is using your location", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

            FinAppLocationForegroundService.stopService(home)
            assertEquals(start.component, shadowOf(app).nextStoppedService.component)
            controller.destroy()
            assertTrue(service.isForegroundStopped)
        } finally {
            gate.close()
        }
    }
}
