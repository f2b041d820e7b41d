/*
 * Drives the floating picture-in-picture player through real player sessions on the Robolectric
 * main looper. ShadowMediaPlayer has media durations registered on it, so playback advances only
 * as the looper is idled. Each test builds a playing session, binds a PipPlayerView or
 * PipStateListener to it, and sets the static PlayerWindowManager.videoPlayerInPipMode field where
 * a player must count as being in PiP. Because that field is shared, leavePip clears it after
 * every test. Time moves only through idle, so every check on progress or snapping follows an idle
 * call.
 */
package com.syvonix.lib.applet.media.video

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.gson.Gson
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.player.PlayerSession
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Picture-in-picture (PipPlayerView, PipStateListener) over a page's player session. */
@RunWith(RobolectricTestRunner::class)
class PipPlayerViewTest {

    private val applet = AppletPages()
    private val src = "https://example.invalid/pip.mp4"

    /**
     * Advances the paused main looper by ms milliseconds, running every task and delayed post that
     * falls due; positions, progress updates and snap animations move only through this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Registers an 8000 ms media entry for src before creating the session so the shadow player
     * can prepare it, then starts playback and idles 100 ms so the session is already playing on
     * return. The extra text is spliced straight into the options JSON and must begin with a
     * comma, as in ,"autoPauseIfNavigate":true.
     */
    private fun playing(playerId: String, extra: String = ""): PlayerSession {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(8000, 0))
        val options = Gson().fromJson("""{"src":"$src","videoPlayerId":"$playerId"$extra}""", PlayerOptions::class.java)
        return PlayerServiceManager.createPlayerContext(applet.host, applet.page.pageId, playerId, options)
            .apply { start(false); idle(100) }
    }

    @After
    fun leavePip() {
        // PiP state lives in a static field, so it is reset after each test whether or not the
        // test left PiP.
        PlayerWindowManager.videoPlayerInPipMode = null
    }

    @Test
    fun pipWindowShowsProgressReturnsToItsPageAndClosesThePlayer() {
        // The player's page is recorded before navigating away so the later tap can be checked to
        // return to it.
        val pageId = applet.page.pageId
        val session = playing("v1", ""","pictureInPictureShowProgress":true""")
        applet.open("pages/next")
        PlayerWindowManager.videoPlayerInPipMode = session
        val pip = PipPlayerView(applet.host)
        pip.bindPlayer(session)
        // The 100 ms from playing plus these 1000 ms put the position at least 1000 ms in, which
        // the progress check relies on.
        idle(1000)
        val bar = pip.findViewById<ProgressBar>(R.id.pip_player_progress_bar)!!
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar's range is the media duration registered in playing, 8000 ms.
        assertEquals(8000, bar.max)
        assertTrue(bar.progress >= 1000)

        // A tap on the PiP window brings the player's own page back to the front.
        pip.performClick()
        assertEquals(pageId, applet.host.getCurrentPage()!!.pageId)

        // The close button removes the session from the service manager, leaves it in state 8,
        // clears the PiP field and sends the page a leave-PiP event.
        pip.findViewById<ImageView>(R.id.pip_player_close_btn)!!.performClick()
        assertNull(PlayerServiceManager.getPlayerContext(applet.host.appId, pageId, "v1"))
        assertEquals(8, session.playbackState())
        assertNull(PlayerWindowManager.videoPlayerInPipMode)
        assertTrue(applet.pageEvents.last().contains("onVideoLeavePictureInPicture"))
    }

    @Test
    fun closingThePipOfAPlayerBackOnItsPagePausesItUntilThePageResumes() {
        val session = playing("v2", ""","autoPauseIfNavigate":true""")
        val view = VideoPlayerView(applet.host, false)
        view.bind(applet.page.pageId, "v2", null)
        val pip = PipPlayerView(applet.host)
        pip.bindPlayer(session)
        // pictureInPictureShowProgress is not set for this player, so the progress bar stays
        // hidden.
        assertEquals(View.GONE, pip.findViewById<ProgressBar>(R.id.pip_player_progress_bar)!!.visibility)

        // With autoPauseIfNavigate set, closing the PiP pauses the player, and the page resume
        // routed through the bound view starts it again.
        pip.closePip()
        assertFalse(session.isPlaying())
        PageResumeAction(view)
        assertTrue(session.isPlaying())
    }

    @Test
    fun pipLifecycleResumesThePipPlayerAndLeavesPopMode() {
        val inPip = playing("v3", ""","pictureInPictureMode":["pop"]""")
        val other = playing("v4")
        PlayerWindowManager.videoPlayerInPipMode = inPip
        inPip.pause()
        other.pause()
        // Only the session that is the current PiP player resumes on show; the other stays paused.
        PipStateListener(inPip).onShow("back")
        PipStateListener(other).onShow("back")
        assertTrue(inPip.isPlaying())
        assertFalse(other.isPlaying())

        // A pop for a player that is not the PiP player leaves the PiP field untouched; only the
        // PiP player's own pop clears it.
        PipStateListener(other).onPop()
        assertEquals(inPip, PlayerWindowManager.videoPlayerInPipMode)
        PipStateListener(inPip).onPop()
        assertNull(PlayerWindowManager.videoPlayerInPipMode)
    }

    @Test
    fun aDraggedPipSnapsToTheNearerSideWithoutCountingAsATap() {
        val session = playing("v5")
        applet.open("pages/next")
        val pip = PipPlayerView(applet.host)
        pip.bindPlayer(session)
        // A 1000 by 2000 parent holding a 200 by 100 PiP window fixes the sizes used in the snap
        // arithmetic below.
        val parent = FrameLayout(applet.activity).apply { layout(0, 0, 1000, 2000) }
        parent.addView(pip)
        pip.layout(0, 0, 200, 100)
        fun touch(action: Int, x: Float, y: Float) = pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 500f)
        // This first 50 px move only starts the drag. The asserted 600 is 750 − 150, so the offset
        // is counted from where dragging began, and y likewise moves by 900 − 500 = 400.
        touch(MotionEvent.ACTION_MOVE, 150f, 500f)
        touch(MotionEvent.ACTION_MOVE, 750f, 900f)
        assertEquals(600f, pip.translationX)
        touch(MotionEvent.ACTION_UP, 750f, 900f)
        // On release the window's centre is at 600 + 100 = 700, past the parent's middle at 500,
        // so it snaps to the right edge less its own width and dockEdge and keeps its y offset.
        idle(1000)
        assertEquals(1000f - 200 - pip.dockEdge, pip.translationX)
        assertEquals(400f, pip.translationY)
        // The page did not change, so the drag's release was not taken as a tap.
        assertEquals("pages/next", applet.host.getCurrentPage()!!.pagePath)

        touch(MotionEvent.ACTION_DOWN, 760f, 900f)
        // From the right edge, a 60 px move starts the drag and the next move carries the window
        // 600 px left, which puts its centre left of 500, so it snaps to dockEdge on the left.
        touch(MotionEvent.ACTION_MOVE, 700f, 900f)
        touch(MotionEvent.ACTION_MOVE, 100f, 900f)
        touch(MotionEvent.ACTION_UP, 100f, 900f)
        idle(1000)
        assertEquals(pip.dockEdge.toFloat(), pip.translationX)
    }
}
