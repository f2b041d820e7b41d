/*
 * Tests a player session's life through PlayerServiceManager's registry and PlayerWindowManager,
 * and the AutoRotationListener that turns a fullscreen video with the device. The session helper
 * registers an 8-second media info and makes a session with JSON options. The rotation test
 * attaches a layer with a bound view to the host, sets fullscreen mode, then drives the listener
 * with accelerometer events and changes to the system auto-rotate setting. Observers are notified
 * and sensor work runs only when the main looper is idled.
 */
package com.syvonix.lib.applet.media.video.player

import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.hardware.Sensor
import android.hardware.SensorManager
import com.google.gson.Gson
import com.syvonix.lib.applet.media.video.AppletPages
import com.syvonix.lib.applet.media.video.AutoRotationListener
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoPlayerLayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** A page's player session, and the rotation listener that turns a fullscreen video. */
@RunWith(RobolectricTestRunner::class)
class PlayerSessionTest {

    private val applet = AppletPages()
    private val src = "https://example.invalid/movie.mp4"

    /**
     * extra is raw JSON text, starting with a comma, placed before the closing brace:
     * ","autoplay":true" gives {"src":…,"videoPlayerId":"v1","autoplay":true}.
     */
    private fun session(playerId: String, extra: String = ""): PlayerSession {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(8000, 0))
        val options = Gson().fromJson("""{"src":"$src","videoPlayerId":"$playerId"$extra}""", PlayerOptions::class.java)
        return PlayerServiceManager.createPlayerContext(applet.host, applet.page.pageId, playerId, options)
    }

    @Test
    fun aSessionAutoplaysPausesAndLeavesWithItsPage() {
        val pageId = applet.page.pageId
        val session = session("v1", ""","autoplay":true""")
        val states = mutableListOf<Int>()
        // Every state the session reports is recorded in order, and the full sequence is compared
        // at the end.
        session.addOnStateChangedListener(object : PlayerBase.OnPlayerStateListener {
            override fun onStateChanged(player: PlayerBase, state: Int) { states += state }
        })

        session.start(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.isPlaying())
        // The registry returns this very instance when looked up by activity, page id and player
        // id.
        assertSame(session, PlayerServiceManager.getPlayerContext(applet.activity, pageId, "v1"))
        session.pause()
        // wasPlaying stays true after the pause because the session had been playing.
        assertTrue(session.wasPlaying())

        // The shared picture-in-picture field on PlayerWindowManager is set to this session, which
        // makes it retained until exitPopMode.
        PlayerWindowManager.videoPlayerInPipMode = session
        assertTrue(session.isRetained())
        session.exitPopMode()
        assertFalse(session.isRetained())

        session.destroy()
        // After destroy the registry has no entry, here looked up by app id instead of activity.
        assertNull(PlayerServiceManager.getPlayerContext(applet.host.appId, pageId, "v1"))
        assertEquals(listOf(2, 3, 4, 5, 8), states)
    }

    @Test
    fun aFullscreenVideoTurnsWithTheDeviceOnlyWhileAutoRotateIsOn() {
        val session = session("r1", ""","enableAutoRotation":true""")
        session.start(false)
        shadowOf(Looper.getMainLooper()).idle()
        // The layer is added to the host's root layout so it is attached to a window, and the view
        // is bound only after it sits in the layer.
        val layer = VideoPlayerLayer(applet.activity)
        applet.host.getRootLayout().addView(layer)
        val view = VideoPlayerView(applet.host, false)
        layer.addView(view)
        view.bind(applet.page.pageId, "r1", null)
        PlayerWindowManager.setFullscreenMode(applet.page.pageId, "r1", true)
        val resolver = applet.activity.contentResolver
        // Auto-rotate is set off before the listener is made, so it starts in that state.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        val sensors = applet.activity.getSystemService(SensorManager::class.java)
        // Robolectric has no accelerometer by default; adding one lets getDefaultSensor return it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val listener = AutoRotationListener(layer, applet.activity)
        // Each turn sends one accelerometer reading with gravity on the x axis, then lets 500 ms
        // of looper time pass so the work the listener posts can run.
        fun turn(x: Float) {
            val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, 0f)).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // notifyChange fires the content observers registered for this setting's URI, and idling
        // runs their callbacks.
        fun autoRotate(on: Int) {
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, on)
            resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val before = applet.activity.requestedOrientation
        // With auto-rotate off, a full sideways reading leaves the requested orientation as it
        // was.
        turn(9.8f)
        assertEquals(before, applet.activity.requestedOrientation)

        // Auto-rotate turned on in the system settings: the listener hears it and turns the video.
        autoRotate(1)
        turn(9.8f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, applet.activity.requestedOrientation)
        autoRotate(0)
        // With auto-rotate off again, the opposite reading does not turn it back, so the screen
        // stays landscape.
        turn(-9.8f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, applet.activity.requestedOrientation)
        PlayerWindowManager.setFullscreenMode(applet.page.pageId, "r1", false)
        session.release()
        // The layer leaving its window lets go of the settings observer.
        applet.host.getRootLayout().removeView(layer)
        // After removal no observer is left on the auto-rotate setting's URI.
        assertTrue(shadowOf(resolver).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty())
    }
}
