package com.syvonix.lib.applet.api.media.backgroundaudio

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Robolectric's player keeps no playback speed; this one does, as a device's does. */
@Implements(MediaPlayer::class)
class ShadowPlayerWithSpeed : ShadowMediaPlayer() {
    private var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams() = params

    @Implementation
    protected fun setPlaybackParams(p: PlaybackParams) { params = p }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayerWithSpeed::class])
class BackgroundAudioServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun command(action: String, vararg extras: Pair<String, Any>) = Intent()
        .putExtra("appId", "app1").putExtra("action", action).apply {
            extras.forEach { (k, v) -> if (v is Double) putExtra(k, v) else putExtra(k, v.toString()) }
        }

    private fun events() = shadowOf(app).broadcastIntents
        .filter { it.action == "finclip.backgroundaudio.EVENT" }
        .map { it.getStringExtra("event") }

    @Test
    fun playPauseSeekAndStopReachTheAppletAsEvents() {
        val src = "/sdcard/song.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val controller = Robolectric.buildService(BackgroundAudioService::class.java).create()
        val service = controller.get()
        val play = command("play", "src" to src, "title" to "Song", "epname" to "Album", "singer" to "Singer", "startTime" to 12.0)
        service.onStartCommand(play, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Song", shown.extras.getString("android.title"))
        assertEquals("Album - Singer", shown.extras.getCharSequence("android.text").toString())

        service.onStartCommand(command("pause"), 0, 2)
        service.onStartCommand(command("seek", "currentTime" to 30.0), 0, 3)
        service.onStartCommand(command("stop"), 0, 4)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("onWaiting", "onCanplay", "onSeeking", "onPlay", "onSeeked", "onPause", "onTimeUpdate",
            "onSeeking", "onStop", "onTimeUpdate"), events())
        val canplay = shadowOf(app).broadcastIntents.first { it.getStringExtra("event") == "onCanplay" }
        assertEquals("app1", canplay.categories.single())
        assertEquals(60.0, JSONObject(canplay.getStringExtra("data")!!).getDouble("duration"), 0.0)
    }
}
