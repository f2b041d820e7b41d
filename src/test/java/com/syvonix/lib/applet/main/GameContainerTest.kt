package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.impl.DefaultAppletLifecycleCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** Job 40: a mini-game's launch makes its game container, which its service on the engine drives. */
@RunWith(RobolectricTestRunner::class)
class GameContainerTest {
    private val launch = LaunchFixture()

    @Test
    fun theGameStartsInTheContainerTheLaunchMade() {
        val completed = mutableListOf<String>()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(object : DefaultAppletLifecycleCallback() {
            override fun onInitComplete(appId: String) { completed += appId }
        })
        val activity = launch.open(launch.applet("game1", "Game", game = true))
        val host = activity.appHost
        assertNull(host.getCurrentPage())
        val container = GameContainer(activity)

        val dir = Files.createTempDirectory("game").toFile()
        File(dir, "game.js").writeText("var frame = 0;")
        container.loadGameScript(dir, "main")
        container.sendEventToGame("onTouchStart", "{\"x\":1}")
        assertEquals("0", launch.evaluate(host, "String(frame)"))
        assertEquals("onTouchStart {\"x\":1}", launch.evaluate(host, "events.join('|')"))

        container.startGame()
        launch.idleUntil { completed.isNotEmpty() }
        assertTrue(host.getStartupState().hasStarted)
        assertNull(activity.loadingPage!!.parent)
        assertEquals(listOf("game1"), completed)
    }
}
