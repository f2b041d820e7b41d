/*
 * setBytes first stops any playback and then parses the bytes into a fresh decoder. start launches
 * one thread that advances the decoder, posts each frame to the main looper and sleeps for that
 * frame's delay. The thread loops until stop replaces the player field or interrupts the sleep.
 * The player field is the only link between the caller and the thread: a thread keeps playing only
 * while it is the one recorded there, so an older thread exits at its next loop check. The
 * listener is read on the main thread as each frame arrives, so it may be set before or during
 * playback.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder

/**
 * Decodes the GIF bytes with Glide's decoder and plays the frames on a worker thread, handing each
 * frame to the listener on the main thread after the previous frame's delay.
 */
class GifAdapter {

    interface FrameListener {
        fun onFrame(bitmap: Bitmap)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var decoder: StandardGifDecoder? = null
    private var frameListener: FrameListener? = null
    /**
     * Volatile because the worker thread reads it on every loop while the caller's thread writes
     * it.
     */
    @Volatile
    private var player: Thread? = null

    fun setFrameListener(listener: FrameListener) {
        frameListener = listener
    }

    fun setBytes(bytes: ByteArray) {
        release()
        decoder = StandardGifDecoder(BitmapProvider).apply { read(bytes) }
    }

    /**
     * This is 0 before any bytes are set and after release.
     */
    fun getGifWidth(): Int = decoder?.width ?: 0

    fun getGifHeight(): Int = decoder?.height ?: 0

    fun start() {
        // With no decoded bytes, or while a player is recorded, start does nothing; stop must come
        // first to restart playback.
        val gif = decoder ?: return
        if (player != null) return
        val thread = Thread {
            while (player === Thread.currentThread()) {
                gif.advance()
                // A null frame ends playback.
                val frame = gif.nextFrame ?: break
                mainHandler.post { frameListener?.onFrame(frame) }
                // A still image is shown once.
                if (gif.frameCount <= 1) break
                try {
                    // Glide's nextDelay is in milliseconds, so frames with a 100 ms delay play at
                    // about ten a second.
                    Thread.sleep(gif.nextDelay.toLong())
                } catch (e: InterruptedException) {
                    // stop interrupts the sleep, so the thread ends without waiting out the delay.
                    break
                }
            }
        }
        // Set before the thread starts, since the thread plays only while it is the player.
        player = thread
        thread.start()
    }

    fun stop() {
        // Clearing the field also ends a thread that is not sleeping, at its next loop check.
        player?.interrupt()
        player = null
    }

    /**
     * The decoder is only dropped, not cleared, since a player thread that is stopping may still
     * be reading its last frame.
     */
    fun release() {
        stop()
        decoder = null
    }

    /**
     * Every bitmap and array is allocated fresh, and the release calls do nothing, so nothing is
     * pooled here between frames.
     */
    private object BitmapProvider : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)

        override fun release(bitmap: Bitmap) {}

        override fun obtainByteArray(size: Int) = ByteArray(size)

        override fun release(bytes: ByteArray) {}

        override fun obtainIntArray(size: Int) = IntArray(size)

        override fun release(array: IntArray) {}
    }
}
