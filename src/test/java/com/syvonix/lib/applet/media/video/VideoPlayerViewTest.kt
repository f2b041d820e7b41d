package com.syvonix.lib.applet.media.video

import android.os.Looper
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.danmu.view.DanmuView
import com.syvonix.lib.applet.media.video.player.PlayerBase
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.model.PlayerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerViewTest {

    @Test
    fun boundViewShowsDanmuOnTimeAndPausesWhileItsPageIsAway() {
        val src = "https://example.invalid/clip.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val host = AppHost(activity, FinAppInfo().apply { appId = "app" }, false, false, null, null)
        val options = Gson().fromJson(
            """{"src":"$src","videoPlayerId":"v1","autoPauseIfNavigate":true}""",
            PlayerOptions::class.java
        )
        val session = PlayerServiceManager.createPlayerContext(host, 7, "v1", options)
        val view = VideoPlayerView(host, false)
        view.bind(7, "v1", null)
        view.setDanmuEnable(true)
        val danmu = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<DanmuView>().single()

        session.start(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val shownAt = session.currentPosition + 1000
        options.danmuList = listOf(DanmuItem(shownAt, "hello", "#ff0000"))
        view.reloadDanmu()
        var shown = 0
        session.addOnPositionChangedListener(object : PlayerBase.OnPositionListener {
            override fun onPositionChanged(player: PlayerBase, position: Int, bufferedPercent: Int) {
                shown = maxOf(shown, danmu.childCount)
            }
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        assertEquals(0, shown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(1, shown)

        PagePauseAction(view)
        assertFalse(session.isPlaying())
        PageResumeAction(view)
        assertTrue(session.isPlaying())
        session.release()
    }
}
