/*
 * Supplies the player implementation that runs on the platform MediaPlayer. The factory creates a
 * new player. The player forwards every control call straight to its own MediaPlayer and turns the
 * prepared, completion, error and buffering callbacks into the base class's notifications.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.media.MediaPlayer
import android.view.Surface
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayerFactory

internal class FinAndroidMediaPlayerFactory : AbsFinMediaPlayerFactory<FinAndroidMediaPlayer>() {
    override fun createPlayer() = FinAndroidMediaPlayer()
}

/**
 * The player on Android's own MediaPlayer.
 */
internal class FinAndroidMediaPlayer : AbsFinMediaPlayer() {

    /**
     * The listeners are attached at construction, so no callback can arrive before they exist.
     */
    private val player = MediaPlayer().apply {
        setOnPreparedListener { notifyPrepared() }
        setOnCompletionListener { notifyCompletion() }
        setOnErrorListener { _, what, extra -> notifyError(what, extra) }
        // Stores the buffered share of the stream, 0 to 100, for later reads through the base
        // class.
        setOnBufferingUpdateListener { _, percent -> bufferedPercent = percent }
    }

    override fun setDataSource(path: String) = player.setDataSource(path)

    override fun prepareAsync() = player.prepareAsync()

    override fun start() = player.start()

    override fun pause() = player.pause()

    override fun seekTo(msec: Int) = player.seekTo(msec)

    override fun stop() = player.stop()

    /**
     * A released MediaPlayer cannot be used again, so no other method here may be called on this
     * instance afterwards.
     */
    override fun release() = player.release()

    override fun isPlaying() = player.isPlaying

    override fun getCurrentPosition() = player.currentPosition

    override fun getDuration() = player.duration

    override fun setSurface(surface: Surface?) = player.setSurface(surface)

    override fun getVideoWidth() = player.videoWidth

    override fun getVideoHeight() = player.videoHeight
}
