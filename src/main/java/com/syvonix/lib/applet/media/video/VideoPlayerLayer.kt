/*
 * Holds the page video views of one activity and reports which of them are bound. A rotation
 * listener uses this to learn whether any of their sessions asks for auto rotation.
 */
package com.syvonix.lib.applet.media.video

import android.app.Activity
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager

/**
 * The layer of an activity that holds its page videos (VideoPlayerView children); an
 * AutoRotationListener turns their surfaces with the device.
 */
class VideoPlayerLayer(val activity: Activity) : FrameLayout(activity) {

    /** A bound player view: its page, its player id and the surface that turns. */
    class Player internal constructor(val pageId: Int, val playerId: String, internal val view: VideoView)

    /**
     * Rebuilt on every read from the current children, skipping unbound views and children of
     * other types.
     */
    val players: List<Player>
        get() = (0 until childCount).mapNotNull { getChildAt(it) as? VideoPlayerView }
            .filter { it.isBound() }
            .map { Player(it.getPageId(), it.getPlayerId(), it.getSurfaceView()) }

    /** Rotation is followed while one of the players has auto rotation on. */
    fun isAutoRotateAllowed(): Boolean = players.any {
        // A missing session or missing options count as false, so an empty layer never allows
        // rotation.
        PlayerServiceManager.getPlayerContext(activity, it.pageId, it.playerId)?.getOptions()?.isAutoRotationEnable == true
    }
}
