/*
 * Opens an applet through AppletFixture, asks FinAppLocationForegroundService to start for its
 * home screen, then drives the started service with Robolectric. It checks the service's
 * foreground notification, and that stopService stops the same component. The started intent must
 * name a class that matches the home activity's class with AppHome replaced by FinApp, so each
 * process slot has its own service.
 */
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

/** An applet's screen starts its own location service, which shows its notification until stopped. */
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
            // Other services may start during the launch, so take started intents until one whose
            // class name contains Location; first throws if none is found.
            val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className.contains("Location") }
            // The service of the applet's own process slot.
            assertEquals(home.javaClass.simpleName.replace("AppHome", "FinApp"), Class.forName(start.component!!.className).simpleName)

            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(start.component!!.className) as Class<FinAppLocationForegroundService>, start).create().startCommand(0, 1)
            val service = shadowOf(controller.get())
            assertEquals(1002, service.lastForegroundNotificationId)
            // The notification title names the applet.
            assertEquals("Demo is using your location", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

            FinAppLocationForegroundService.stopService(home)
            // Stopping from the home screen stops the very component that was started.
            assertEquals(start.component, shadowOf(app).nextStoppedService.component)
            controller.destroy()
            // Destroying the service ends its foreground state.
            assertTrue(service.isForegroundStopped)
        } finally {
            gate.close()
        }
    }
}
