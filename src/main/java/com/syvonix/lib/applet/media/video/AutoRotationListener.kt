/*
 * Relays device rotation from onRotationChanged to every player view of a VideoPlayerLayer, and
 * after a 400 ms delay sends it to one target player chosen by findTargetPlayer. A content
 * observer on the system accelerometer-rotation setting is registered while the layer is attached
 * and unregistered on detach, where disable() is also called. enable() runs only when some
 * player's options turn auto rotation on, the layer is attached and the layer allows auto
 * rotation. disableIfNoAutoRotation calls disable() when no player's options ask for auto
 * rotation.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.provider.Settings
import android.view.View
import com.syvonix.lib.applet.media.video.orientation.VideoViewBase
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.utils.MainThreadUtil

/**
 * Passes device rotation to every player of one VideoPlayerLayer and sends a delayed rotation callback
 * to a single chosen player.
 */
class AutoRotationListener(
    private val videoView: VideoPlayerLayer,
    context: Context
) : VideoViewBase(context) {

    private var lastRotation = -1

    private val rotationObserver: RotationObserver = RotationObserver(this)

    init {
        // The observer is registered while the layer is in a window: leaving it releases the
        // observer and the sensor, so the system keeps neither this listener nor its activity.
        if (videoView.isAttachedToWindow) observeAutoRotateSetting(context)
        // Each attach registers the observer again and then re-checks whether sensing may be
        // enabled, so the listener survives detach and re-attach cycles.
        videoView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                observeAutoRotateSetting(context)
                enableIfAutoRotationEnabled()
            }

            override fun onViewDetachedFromWindow(v: View) {
                context.contentResolver.unregisterContentObserver(rotationObserver)
                disable()
            }
        })
    }

    private fun observeAutoRotateSetting(context: Context) = context.contentResolver.registerContentObserver(
        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, rotationObserver
    )

    /**
     * One runnable instance is reused, which is what lets removeCallbacks cancel an earlier queued
     * post of it.
     */
    private var rotationRunnable = RotationRunnable(this)

    /**
     * The target player is looked up when run executes, not when it is posted, so a player that
     * enters fullscreen during the delay receives the callback.
     */
    internal class RotationRunnable(private val rotationListener: AutoRotationListener) : Runnable {
        var rotation = -1
        var isPending = false
        val activePlayer: PlayerContext?
            get() = rotationListener.findTargetPlayer()

        override fun run() {
            isPending = false
            activePlayer?.onRotationCallback(rotation)
        }
    }

    /**
     * Prefers the player shown in fullscreen mode, otherwise the last playing
     * player that has auto rotation enabled.
     */
    private fun findTargetPlayer(): PlayerContext? {
        val fullscreenPlayer = videoView.players.firstOrNull {
            PlayerWindowManager.isInFullscreenMode(it.pageId, it.playerId)
        }
        if (fullscreenPlayer != null) {
            return PlayerServiceManager.getPlayerContext(
                videoView.activity,
                fullscreenPlayer.pageId,
                fullscreenPlayer.playerId
            )
        }

        // lastOrNull makes later entries win: if players A and B are both playing with auto
        // rotation on, B is chosen. A player with no context, no options, auto rotation off or not
        // playing is skipped.
        val autoRotatingPlayer = videoView.players.lastOrNull {
            val targetPlayerCtx = PlayerServiceManager.getPlayerContext(
                videoView.activity,
                it.pageId,
                it.playerId
            )
            targetPlayerCtx != null
                    && targetPlayerCtx.getOptions()?.enableAutoRotation == true
                    && targetPlayerCtx.isPlaying()
        }
        // The context of the chosen player is fetched again by its page and player ids.
        return if (autoRotatingPlayer != null) {
            PlayerServiceManager.getPlayerContext(
                videoView.activity,
                autoRotatingPlayer.pageId,
                autoRotatingPlayer.playerId
            )
        } else {
            null
        }
    }

    override fun onRotationChanged(rotation: Int) {
        // The system setting is read on every change, so turning auto-rotate off stops the delayed
        // callback but not the per-view updates below.
        val enableAutoRotate = isAutoRotationEnabled(videoView.context)
        if (enableAutoRotate && rotationRunnable.isPending.not()) {
            // Debounce rotation changes before notifying the target player
            MainThreadUtil.getMainHandler().removeCallbacks(rotationRunnable)
            rotationRunnable.rotation = rotation
            MainThreadUtil.getMainHandler().postDelayed(rotationRunnable, 400L)
        }

        lastRotation = rotation

        // Every player view gets the rotation whether or not the system setting is on.
        videoView.players.forEach {
            it.view.setCurrentRotation(rotation)
        }
    }

    fun disableIfNoAutoRotation() {
        // none is true for an empty player list, so a layer with no players disables sensing.
        val isDisable = videoView.players.none {
            val config =
                PlayerServiceManager.getPlayerContext(videoView.activity, it.pageId, it.playerId)
            config?.getOptions()?.enableAutoRotation == true
        }
        if (isDisable) {
            disable()
        }
    }

    private fun isAutoRotationEnabled(context: Context): Boolean {
        // A missing setting falls back to 0 and counts as off; only the value 1 counts as on.
        return 1 == Settings.System.getInt(
            context.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION,
            0
        )
    }

    fun enableIfAutoRotationEnabled() {
        // any is false for an empty player list, so sensing is never enabled without players.
        val isEnable = videoView.players.any {
            val config =
                PlayerServiceManager.getPlayerContext(videoView.activity, it.pageId, it.playerId)
            config?.getOptions()?.enableAutoRotation == true
        }
        if (isEnable && videoView.isAttachedToWindow && videoView.isAutoRotateAllowed()) {
            enable()
        }
    }
}
