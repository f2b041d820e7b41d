/*
 * Draws a thumbnail and a centred play/pause text button over a page video and keeps them in step
 * with that video's player session. The session is never stored. Each time it is needed,
 * PlayerServiceManager looks it up from the bound view's page and player ids, so it is null before
 * showThumbnail binds a view and after releaseResources.
 */
package com.syvonix.lib.applet.media.video

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.PlayerBase
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager

/**
 * The controls over a page video: the thumbnail until it plays, and a play/pause button.
 */
class VideoControllerView(private val host: Host) : FrameLayout(host.activity) {

    private val thumbnail = ImageView(context)
    private val playButton = TextView(context)
    private var playerView: VideoPlayerView? = null

    private val stateListener = object : PlayerBase.OnPlayerStateListener {
        override fun onStateChanged(player: PlayerBase, state: Int) {
            // State 4 is playing. Once it is reached the thumbnail is hidden, and no later state
            // shows it again.
            if (state == 4) thumbnail.visibility = View.GONE
            playButton.setText(if (state == 4) R.string.fin_applet_media_pause else R.string.fin_applet_media_play)
        }
    }

    init {
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        playButton.setTextColor(0xFFFFFFFF.toInt())
        playButton.setText(R.string.fin_applet_media_play)
        playButton.setOnClickListener { togglePlay() }
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Null while no view is bound, or when the manager holds no session for those ids.
     */
    private fun session() = playerView?.let { PlayerServiceManager.getPlayerContext(host.appId, it.getPageId(), it.getPlayerId()) }

    private fun togglePlay() {
        val session = session() ?: return
        // Resumes without seeking, and start(false) also prepares a session that is not prepared
        // yet.
        if (session.isPlaying()) session.pause() else session.start(false)
    }

    /**
     * Binds the controls to [view]'s session; [bitmap] shows until the video plays.
     */
    fun showThumbnail(view: VideoPlayerView, bitmap: Bitmap?) {
        playerView = view
        thumbnail.setImageBitmap(bitmap)
        thumbnail.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        // Removing first keeps repeated calls for the same session from adding the listener twice.
        session()?.run {
            removeOnStateChangedListener(stateListener)
            addOnStateChangedListener(stateListener)
        }
    }

    fun setObjectFitMode(fitMode: String) {
        thumbnail.scaleType = when (fitMode) {
            "fill" -> ImageView.ScaleType.FIT_XY
            "cover" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    fun releaseResources() {
        // Must run before playerView is cleared, because session() needs the view to find the
        // session.
        session()?.removeOnStateChangedListener(stateListener)
        thumbnail.setImageBitmap(null)
        playerView = null
    }
}
