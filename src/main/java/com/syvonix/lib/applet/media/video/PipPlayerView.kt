/*
 * Shows a RemotePlayer's video in a floating picture-in-picture window. The layout's TextureView
 * supplies a Surface that bindPlayer hands to the player, and a progress bar follows the player's
 * position. Tapping the window navigates back to the page that owns the player, and the close
 * button runs closePip. If the texture is not ready when bindPlayer runs, the surface request
 * waits in surfaceCallback until onSurfaceTextureAvailable completes it. closePip ends in
 * releasePlayer, which detaches the listeners. Detaching the view from its window stops and
 * releases both the bound player and PlayerWindowManager's PiP player.
 */
package com.syvonix.lib.applet.media.video

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import android.widget.ProgressBar
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.client.IPlayer
import com.syvonix.lib.applet.media.video.client.RemotePlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager

class PipPlayerView(host: Host) : PipViewContainer(host) {

    /**
     * These views are looked up on first use, after init has inflated the layout; the !! fails at
     * once if the layout lacks the id.
     */
    private val textureView: TextureView by lazy {
        findViewById<TextureView>(R.id.pip_player_texture_view)!!
    }

    private val closeBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.pip_player_close_btn)!!
    }

    private val progressBar: ProgressBar by lazy {
        findViewById<ProgressBar>(R.id.pip_player_progress_bar)!!
    }

    /**
     * The Surface is created once the texture is available and is reused by every later bindPlayer
     * call.
     */
    private var surface: Surface? = null
    /**
     * This holds a pending surface request only while no surface exists; it is cleared after it
     * runs, when the texture is destroyed, and in releasePlayer.
     */
    private var surfaceCallback: ((Surface) -> Unit)? = null

    private var player: RemotePlayer? = null
    private var closeCallback: (() -> Unit)? = null

    /**
     * Both listeners are kept as fields so that releasePlayer removes the same instances
     * bindPlayer added.
     */
    private val playerListener = NoOpPlayerListener()
    private val progressListener = object : IPlayer.PositionListener {
        override fun onPositionChange(player: IPlayer, position: Int, duration: Int) {
            // The max is set before the progress so that, for example, position 30 of duration 120
            // is not clamped against an older, smaller max.
            progressBar.max = duration
            progressBar.progress = position
        }
    }

    private class NoOpPlayerListener : IPlayer.PlayerEventListener {
        override fun onPlayerEvent(player: IPlayer, eventType: Int) {
            // No op
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)
        id = R.id.fin_applet_pip_player
        setBackgroundColor(Color.BLACK)

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The texture is wrapped in a Surface, and any request bindPlayer made before the
                // texture existed runs now.
                this@PipPlayerView.surface = Surface(surface)
                surfaceCallback?.invoke(this@PipPlayerView.surface!!)
                surfaceCallback = null
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                surfaceCallback = null
                // Returning false leaves releasing the SurfaceTexture to the caller instead of the
                // TextureView.
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                // Intentionally empty
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // Intentionally empty
            }
        }

        setOnClickListener {
            val player = player ?: return@setOnClickListener
            val appHost = player.getHost()
            val serviceChannel = appHost.getPageManager()
            // A player with no current page looks up id -1; if the lookup gives null, the loop
            // below is skipped.
            val currentPage = serviceChannel?.findPageById(player.getCurrentPage()?.pageId ?: -1)
            // Go back until the page that owns the player is on top
            while (currentPage != null && serviceChannel?.getCurrentPage() != currentPage) {
                serviceChannel?.navigateBack()
            }
        }

        closeBtn.setOnClickListener {
            closePip()
        }
    }

    /**
     * Both getters throw IllegalStateException when no player is bound, for example after
     * releasePlayer or a detach.
     */
    fun getPageId(): Int = player?.getPageId() ?: throw IllegalStateException("No remote player.")

    fun getPlayerId(): String =
        player?.getPlayerId() ?: throw IllegalStateException("No remote player.")

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PlayerWindowManager.videoPlayerInPipMode?.apply {
            stopPlayback()
            release()
        }
        player?.apply {
            stopPlayback()
            release()
        }
        PlayerWindowManager.videoPlayerInPipMode = null
        player = null
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.closeCallback = callback
    }

    fun releasePlayer() {
        player?.apply {
            removePlayerListener(playerListener)
            removeProgressListener(progressListener)
            this@PipPlayerView.surfaceCallback = null

            this@PipPlayerView.player = null
            if (!isInPip()) {
                // Give the surface of the player's own video view back to the player
                videoView?.addSurfaceCallback { surface -> setSurface(surface) }
            }

        }
    }

    fun bindPlayer(player: RemotePlayer) {
        this.player = player

        val options = player.getOptions()
        // Null options count as false, so the bar is hidden.
        if (options?.pictureInPictureShowProgress == true) {
            progressBar.visibility = VISIBLE
        } else {
            progressBar.visibility = GONE
        }

        // This runs at once if the surface already exists; otherwise it runs when the texture
        // becomes available.
        whenSurfaceReady {
            player.setSurface(it)
        }

        player.addPlayerListener(playerListener)
        player.addProgressListener(progressListener)
    }

    fun closePip() {
        val player = player
        if (player != null) {
            // A player in PiP mode has its context destroyed through PlayerServiceManager. Any
            // other player is paused and its autoPlayIfResume option is set to true.
            if (player.isInPip()) {
                PlayerServiceManager.destroyPlayerContext(
                    player.getHost().appId, player.getPageId(), player.getPlayerId()
                )
                player.setDestroyed(false)
            } else {
                player.pause()
                player.setOption("autoPlayIfResume", true)
            }
            // The close callback runs while the player is still bound, and PlayerWindowManager is
            // notified only after the release.
            closeCallback?.invoke()
            releasePlayer()
            PlayerWindowManager.videoNotifyEnterOrLeave(player.getHost(), player, false)
            PlayerWindowManager.videoPlayerInPipMode = null
        }
        // destroyForeground is also called when no player is bound, as long as a binder exists.
        PlayerServiceManager.getPlayerBinder()?.destroyForeground()
    }

    private fun whenSurfaceReady(callback: ((Surface) -> Unit)) {
        if (surface != null) {
            callback.invoke(surface!!)
        } else {
            surfaceCallback = callback
        }
    }
}
