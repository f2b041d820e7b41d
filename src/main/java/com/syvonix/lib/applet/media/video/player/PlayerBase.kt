/*
 * Base of a player session. It gives the video size and the listener types through which views
 * hear the session's state, position, frame captures and readiness.
 */
package com.syvonix.lib.applet.media.video.player

import android.graphics.Bitmap

/**
 * A video player and the events it reports. States: -1 error, 0 idle, 2 preparing, 3 prepared,
 * 4 playing, 5 paused, 6 stopped, 7 completed, 8 released.
 */
abstract class PlayerBase {

    interface OnPlayerStateListener {
        fun onStateChanged(player: PlayerBase, state: Int)
    }

    interface OnPositionListener {
        fun onPositionChanged(player: PlayerBase, position: Int, bufferedPercent: Int)
    }

    /**
     * Called with true before a frame is captured and again with false (and the frame) after.
     */
    interface OnCaptureListener {
        fun onCapture(player: PlayerBase, beginCaptureFrameThenRender: Boolean, bitmap: Bitmap?)
    }

    /**
     * The session calls this right after entering state 3, before any autoplay start.
     */
    fun interface OnVideoReadyListener {
        fun onVideoReady()
    }

    abstract fun getVideoWidth(): Int

    abstract fun getVideoHeight(): Int
}
