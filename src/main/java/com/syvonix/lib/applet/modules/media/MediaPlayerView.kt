/*
 * Plays a bound source's video in a view that stacks a texture surface, a thumbnail, play and
 * close buttons and a seek bar. A subclass decides how the video is reached. Once it has a URL or
 * a local file, it calls start, which replaces any earlier MediaPlayer and begins playback when
 * asynchronous preparation ends. The surface listener, the controls and the progress task share
 * the player, the prepared flag and the surface, and stop resets all of them and shows the
 * thumbnail again.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.syvonix.lib.applet.R
import java.io.File

/**
 * Preview player on Android's MediaPlayer: a video surface, the thumbnail over it, a play/pause
 * button, a close button and a seek bar. Subclasses say where the video of the bound source comes
 * from ([loadVideo], [getVideoFile]) and how the thumbnail is loaded.
 */
abstract class MediaPlayerView<T> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IVideoPlayer {

    /**
     * Changed only by setVideoSource, which always stops the previous playback first.
     */
    var source: VideoSource<T>? = null
        private set

    protected var videoFile: File? = null

    protected val ivThumbnail = ImageView(context)

    private val textureView = TextureView(context)
    private val seekBar = VideoSeekBar(context)
    private val btnControl = TextView(context)
    private val btnClose = TextView(context)
    private var player: MediaPlayer? = null
    /**
     * True only between the prepared callback and the next stop; until then, taps, seeks and
     * progress updates are ignored.
     */
    private var prepared = false
    /**
     * Follows the texture, not the player: it exists only while the TextureView has a
     * SurfaceTexture, so a player started earlier receives it later from the listener.
     */
    private var surface: Surface? = null

    /**
     * Reposts itself every 500 ms until stop removes it, so the seek bar tracks the playback
     * position in milliseconds while the player is prepared.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            player?.takeIf { prepared }?.let { seekBar.setProgress(it.currentPosition) }
            postDelayed(this, 500)
        }
    }

    init {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // Hands the new surface to a player that was started before the texture was ready.
                surface = Surface(texture)
                player?.setSurface(surface)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                player?.setSurface(null)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
        // Views are added bottom to top, so the thumbnail covers the video, and the buttons and
        // seek bar stay above both.
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        ivThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(ivThumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        btnControl.setTextColor(0xFFFFFFFF.toInt())
        btnControl.setText(R.string.fin_applet_media_play)
        btnControl.setOnClickListener { togglePlay() }
        addView(btnControl, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        btnClose.setTextColor(0xFFFFFFFF.toInt())
        btnClose.setText(R.string.fin_applet_media_close)
        btnClose.setOnClickListener { onClose() }
        addView(btnClose, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {
                // Seeks only when the user lets go, to the bar's progress in milliseconds; a drag
                // made while the player is preparing is dropped.
                player?.takeIf { prepared }?.seekTo(bar.progress)
            }
        })
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Binds a source: shows its thumbnail, and plays it at once when [autoPlay].
     */
    fun setVideoSource(source: VideoSource<T>, autoPlay: Boolean, showControlButton: Boolean, hideLocationSeekBar: Boolean) {
        // Releases the old source's player so its video can't keep playing under the new
        // thumbnail.
        stop()
        this.source = source
        btnControl.visibility = if (showControlButton) View.VISIBLE else View.GONE
        seekBar.visibility = if (hideLocationSeekBar) View.GONE else View.VISIBLE
        loadThumbnail()
        if (autoPlay) {
            loadVideo()
        }
    }

    open fun loadThumbnail() {
        ivThumbnail.visibility = View.VISIBLE
    }

    abstract fun loadVideo()

    fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * Plays from a URL or a local path; playback begins once it is prepared.
     */
    fun start(url: String) {
        stop()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener {
            prepared = true
            // Duration and progress are both in milliseconds, so a 90-second video gives the bar a
            // max of 90000.
            seekBar.setMax(it.duration)
            it.start()
            ivThumbnail.visibility = View.GONE
            btnControl.setText(R.string.fin_applet_media_pause)
            // This is the only place the progress loop is posted, so it runs only after
            // preparation succeeds.
            post(progressTask)
        }
        mediaPlayer.setOnCompletionListener {
            // Leaves the player prepared, so a later tap on the button starts it again from the
            // beginning.
            seekBar.setProgress(it.duration)
            btnControl.setText(R.string.fin_applet_media_play)
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
            stop()
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards.
            true
        }
        try {
            mediaPlayer.setDataSource(url)
            // Passes null when the texture is not yet available; the surface listener supplies the
            // surface later.
            mediaPlayer.setSurface(surface)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
            // A data source that can't be set still releases the new player through stop.
            stop()
        }
    }

    fun startOnVideoFileExist() {
        start(videoFile!!.absolutePath)
    }

    private fun togglePlay() {
        val mediaPlayer = player
        when {
            // With no player yet, the tap asks the subclass to load the video.
            mediaPlayer == null -> loadVideo()
            !prepared -> Unit
            mediaPlayer.isPlaying -> {
                mediaPlayer.pause()
                btnControl.setText(R.string.fin_applet_media_play)
            }
            else -> {
                mediaPlayer.start()
                btnControl.setText(R.string.fin_applet_media_pause)
            }
        }
    }

    /**
     * Ends playback and frees the player; the thumbnail shows again.
     */
    fun stop() {
        removeCallbacks(progressTask)
        player?.release()
        player = null
        prepared = false
        ivThumbnail.visibility = View.VISIBLE
        btnControl.setText(R.string.fin_applet_media_play)
    }

    open fun onClose() {
        stop()
    }

    open fun release() {
        stop()
    }
}
