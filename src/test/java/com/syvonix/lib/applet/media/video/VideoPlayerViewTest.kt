/*
 * Tests a page's video view and its session under Robolectric: danmu shown at their time, playback
 * following the page, checks on local sources, and the size each objectFit mode reports to the
 * page. AppletPages supplies the host, page, activity and the events sent to the page. Before each
 * player is made, ShadowMediaPlayer is given the media info for its source so the shadow player
 * can prepare it. Time moves only when the main looper is idled, and that also drives the position
 * callbacks the danmu timing depends on.
 */
package com.syvonix.lib.applet.media.video

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.media.video.danmu.view.DanmuView
import com.syvonix.lib.applet.media.video.player.PlayerBase
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.model.PlayerOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** A page's video component (VideoPlayerView on a PlayerSession of the page). */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerViewTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own pages and event record.
     */
    private val applet = AppletPages()

    /**
     * Gson maps a short JSON text onto PlayerOptions, so each test states only the options it
     * needs.
     */
    private fun options(json: String) = Gson().fromJson(json, PlayerOptions::class.java)

    /**
     * idleFor moves the main looper's clock by ms and runs whatever falls due, including the
     * player's position ticks.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun boundViewShowsDanmuOnTimeAndPausesWhileItsPageIsAway() {
        val src = "https://example.invalid/clip.mp4"
        // MediaInfo(60_000, 0) gives a 60-second clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val pageId = applet.page.pageId
        val options = options("""{"src":"$src","videoPlayerId":"v1","autoPauseIfNavigate":true}""")
        // The session is created first; the view is then bound to the same page id and player id
        // "v1".
        val session = PlayerServiceManager.createPlayerContext(applet.host, pageId, "v1", options)
        val view = VideoPlayerView(applet.host, false)
        view.bind(pageId, "v1", null)
        view.setDanmuEnable(true)
        // The danmu layer is taken as the view's single DanmuView child; single() fails if there
        // are none or several.
        val danmu = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<DanmuView>().single()

        session.start(false)
        idle(500)
        // The danmu is timed one second past the current position. Its list is set on the same
        // options object the session was built with, and reloadDanmu loads it again.
        val shownAt = session.currentPosition + 1000
        options.danmuList = listOf(DanmuItem(shownAt, "hello", "#ff0000"))
        view.reloadDanmu()
        val shown = mutableSetOf<String>()
        // On each position tick the text of every child of the danmu layer goes into shown, so
        // shown holds each text that was on screen at any tick.
        session.addOnPositionChangedListener(object : PlayerBase.OnPositionListener {
            override fun onPositionChanged(player: PlayerBase, position: Int, bufferedPercent: Int) {
                (0 until danmu.childCount).forEach { shown += (danmu.getChildAt(it) as TextView).text.toString() }
            }
        })
        // After 750 ms the position is still short of the one-second mark, so nothing is shown;
        // 1500 ms more passes it, so "hello" appears.
        idle(750)
        assertEquals(emptySet<String>(), shown)
        idle(1500)
        assertEquals(setOf("hello"), shown)

        // Danmu sent now is shown at the next tick, and again at its time when the video replays.
        view.sendDanmu("again", "#00ff00")
        idle(300)
        assertEquals(setOf("hello", "again"), shown)
        shown.clear()
        // start(true) plays the clip again from its start, and "again" was timed at the position
        // it was sent, about three seconds in, so the first second of the replay shows nothing.
        session.start(true)
        idle(1000)
        assertEquals(emptySet<String>(), shown)
        // This waits up to 20 more seconds, and stops idling once "again" has been seen.
        repeat(20) { if ("again" !in shown) idle(1000) }
        assertTrue(shown.toString(), "again" in shown)

        // Only constructing the actions is needed; with autoPauseIfNavigate on, the pause stops
        // playback and the resume starts it again.
        PagePauseAction(view)
        assertFalse(session.isPlaying())
        PageResumeAction(view)
        assertTrue(session.isPlaying())
        session.release()
    }

    @Test
    fun localSourcesAreCheckedAgainstTheAppletFiles() {
        val context = applet.activity
        val appConfig = applet.host.appConfig
        // The file ends in .mp4 but holds plain text; its media info is registered under its
        // absolute path so the shadow player can play it.
        val clip = appConfig.getLocalFile(context, "media/clip.mp4").apply { parentFile!!.mkdirs(); writeText("mp4") }
        appConfig.getLocalFile(context, "media/notes.txt").writeText("text")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        val pageId = applet.page.pageId
        // Each call makes a new session for one player id, starts it and lets 100 ms pass before
        // the checks.
        fun start(playerId: String, src: String) = PlayerServiceManager.createPlayerContext(
            applet.host, pageId, playerId, options("""{"src":"$src","videoPlayerId":"$playerId"}""")
        ).apply { start(false); idle(100) }

        assertTrue(start("ok", "media/clip.mp4").isPlaying())
        assertEquals(0, start("gone", "media/gone.mp4").playbackState())
        assertEquals(0, start("text", "media/notes.txt").playbackState())
        // Each onVideoError event is cut to the text between its first and last comma, and that
        // text is read as JSON to get errMsg.
        assertEquals(
            listOf("src(media/gone.mp4) not exists", "src(media/notes.txt) file type not supported"),
            applet.pageEvents.filter { "onVideoError" in it }.map { JSONObject(it.substringAfter(",").substringBeforeLast(",")).getString("errMsg") }
        )
        // Checking a missing source must not create the file.
        assertFalse(File(clip.parentFile, "gone.mp4").exists())
    }

    @Test
    fun fitModesSizeTheVideoAndTellThePage() {
        val pageId = applet.page.pageId
        // Each mode gets a 400 by 400 view and a 1600 by 900 video, and its player id is the
        // mode's name, so each reply can be told apart.
        val sizes = listOf("contain", "cover", "fill").map { fit ->
            PlayerServiceManager.createPlayerContext(applet.host, pageId, fit, options("""{"videoPlayerId":"$fit","objectFit":"$fit"}"""))
            val view = VideoPlayerView(applet.host, false)
            view.bind(pageId, fit, null)
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 400, 400)
            view.getSurfaceView().setVideoSize(1600, 900)
            idle(10)
            // The last size event that quotes this mode's player id is taken.
            val event = applet.pageEvents.last { "onVideoObjectfit" in it && "\"$fit\"" in it }
            Regex("\"width\":(\\d+),\"height\":(\\d+)").find(event)!!.destructured.let { (w, h) -> w.toInt() to h.toInt() }
        }
        val density = applet.activity.resources.displayMetrics.density
        // Contain fits the width: 400 by 1600/900 gives 400 by 225; cover fills the height: 400 by
        // 16/9 gives 711 by 400; fill uses the whole frame. The page gets these in dp, divided by
        // density and truncated by toInt.
        assertEquals(listOf(400 to 225, 711 to 400, 400 to 400).map { (w, h) -> (w / density).toInt() to (h / density).toInt() }, sizes)

        // Cover keeps a portrait video's size in a landscape frame: no new size is sent.
        PlayerServiceManager.createPlayerContext(applet.host, pageId, "tall", options("""{"videoPlayerId":"tall","objectFit":"cover"}"""))
        VideoPlayerView(applet.host, false).apply {
            bind(pageId, "tall", null)
            measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 600, 400)
            getSurfaceView().setVideoSize(900, 1600)
        }
        // The looper is idled so any size event the view posts would be recorded before the check.
        idle(10)
        assertTrue(applet.pageEvents.none { "onVideoObjectfit" in it && "\"tall\"" in it })
    }
}
