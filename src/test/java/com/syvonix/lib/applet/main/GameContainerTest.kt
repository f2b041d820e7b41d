/*
 * Launches a store mini-game and checks that it runs in a game container rather than in a page.
 * There is no current page, and the game script is evaluated on the service. Startup is marked as
 * started, the loading page is gone and the capsule shows. Events sent into the game reach its
 * script.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.impl.DefaultAppletLifecycleCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A mini-game's launch makes its game container, runs its package's game script there and starts it. */
@RunWith(RobolectricTestRunner::class)
class GameContainerTest {
    private val launch = LaunchFixture()

    @Test
    fun theLaunchStartsTheGameInItsContainer() {
        val completed = mutableListOf<String>()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(object : DefaultAppletLifecycleCallback() {
            override fun onInitComplete(appId: String) { completed += appId }
        })
        val activity = launch.open(launch.applet("game1", "Game", game = true))
        val host = activity.appHost
        // Waiting for onInitComplete lets the checks below run against a finished launch.
        launch.idleUntil { completed.isNotEmpty() }
        assertNull(host.getCurrentPage())
        // The package's game.js ran on the service, after the store's framework.
        assertEquals("game1", launch.evaluate(host, "started"))
        assertTrue(host.getStartupState().hasStarted)
        assertNull(activity.loadingPage!!.parent)
        assertEquals(listOf("game1"), completed)
        assertEquals("success", launch.answer)
        // The capsule over the game shows.
        assertTrue(host.navigationBarContainer.capsuleView.isShown)

        // A new GameContainer on the same activity still reaches the running game. The script
        // records each event in events as the name and payload joined by a space.
        GameContainer(activity).sendEventToGame("onTouchStart", "{\"x\":1}")
        assertEquals("onTouchStart {\"x\":1}", launch.evaluate(host, "events.join('|')"))
    }
}
