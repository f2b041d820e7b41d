package com.syvonix.lib.applet.media.video.player

import android.content.pm.ActivityInfo
import android.os.Looper
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerSessionTest {

    @Test
    fun aSessionAutoplaysPausesResumesAndLeavesWithItsPage() {
        val src = "https://example.invalid/movie.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(8000, 0))
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val host = AppHost(activity, FinAppInfo().apply { appId = "app" }, false, false, null, null)
        val options = Gson().fromJson("""{"src":"$src","autoplay":true,"videoPlayerId":"v1"}""", PlayerOptions::class.java)
        val session = PlayerServiceManager.createPlayerContext(host, 3, "v1", options)
        val states = mutableListOf<Int>()
        session.addOnStateChangedListener(object : PlayerBase.OnPlayerStateListener {
            override fun onStateChanged(player: PlayerBase, state: Int) { states += state }
        })

        session.start(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.isPlaying())
        assertSame(session, PlayerServiceManager.getPlayerContext(activity, 3, "v1"))
        session.pause()
        session.setOption("autoPlayIfResume", true)
        assertEquals(true, session.getFlag("autoPlayIfResume"))
        assertTrue(session.wasPlaying())

        PlayerWindowManager.setFullscreenMode(3, "v1", true)
        session.onRotationCallback(270)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        PlayerWindowManager.videoPlayerInPipMode = session
        assertTrue(session.isRetained())
        session.exitPopMode()
        assertFalse(session.isRetained())

        session.destroy()
        assertNull(PlayerServiceManager.getPlayerContext("app", 3, "v1"))
        assertEquals(listOf(2, 3, 4, 5, 8), states)
    }
}
