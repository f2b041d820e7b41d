/*
 * Drives one page video through its states by calling the media player client, with each state
 * change made through moveTo, which also tells every listener. Playback begins with start. From
 * idle, error or stopped it prepares the source and sets a flag so the prepared callback starts
 * it. From prepared, playing, paused or completed it plays at once. Prepared, completion and error
 * callbacks from the player are handled on the main handler, and while the state is playing a task
 * reports position every 250 ms.
 */
package com.syvonix.lib.applet.media.video.player

import android.content.pm.ActivityInfo
import android.view.Surface
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.OnCompletionListener
import com.syvonix.lib.applet.media.video.OnErrorListener
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.client.IPlayer
import com.syvonix.lib.applet.media.video.server.FinMediaPlayerClient
import com.syvonix.lib.applet.media.video.server.OnPreparedImpl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.utils.mainHandler
import com.syvonix.lib.applet.media.video.IPlayer as BinderPlayer

/**
 * One video of one page: its options, its player (from FinMediaPlayerClient), its state and the
 * listeners of the views that show it. The page view, the rotation listener and the
 * picture-in-picture window all reach it through PlayerServiceManager.
 */
class PlayerSession(
    private val host: AppHost,
    private val pageId: Int,
    private val playerId: String,
    private var options: PlayerOptions?
) : PlayerBase(), IPlayer {

    private val player = FinMediaPlayerClient.getMediaPlayer()
    private var state = 0
    /**
     * Set by pause to whether the session was playing just then, and read by resumeInPip.
     */
    private var wasPlaying = false
    /**
     * Asks the prepared callback to start playback. start sets it when the source is not ready
     * yet.
     */
    private var startWhenPrepared = false
    private var pushMode = false
    private var destroyed = false
    private var pipReleased = false
    /**
     * Boolean options and flags share this map, and an absent key reads as null.
     */
    private val flags = HashMap<String, Boolean>()

    var videoView: VideoPlayerView? = null
        private set

    private val stateListeners = ArrayList<OnPlayerStateListener>()
    private val positionListeners = ArrayList<OnPositionListener>()
    private val captureListeners = ArrayList<OnCaptureListener>()
    private val readyListeners = ArrayList<OnVideoReadyListener>()
    private val playerListeners = ArrayList<IPlayer.PlayerEventListener>()
    private val progressListeners = ArrayList<IPlayer.PositionListener>()

    private val progressTask = object : Runnable {
        override fun run() {
            val position = currentPosition
            // Listeners are called over copies, so they may remove themselves during the call.
            positionListeners.toList().forEach { it.onPositionChanged(this@PlayerSession, position, player.bufferedPercent) }
            progressListeners.toList().forEach { it.onPositionChange(this@PlayerSession, position, player.duration) }
            // Reposts itself. moveTo removes it on every state change and posts it again only for
            // state 4.
            mainHandler.postDelayed(this, PROGRESS_PERIOD)
        }
    }

    init {
        player.setOnPreparedListener(object : OnPreparedImpl() {
            // Sets state 3 and tells the ready listeners before deciding whether to start, so they
            // see prepared first.
            override fun onPreparedAtMainThread() {
                moveTo(3)
                readyListeners.toList().forEach { it.onVideoReady() }
                if (startWhenPrepared || options?.autoplay == true) {
                    // Cleared before start so that a later prepare does not start by itself unless
                    // asked again. In state 3, start plays at once.
                    startWhenPrepared = false
                    start(false)
                }
            }
        })
        player.setOnCompletionListener(object : OnCompletionListener.OnCompletionListenerStub() {
            override fun onCompletion(p: BinderPlayer?) {
                // The callback arrives through the binder, and the state change is posted to the
                // main handler. From state 4, a looping start(true) seeks to 0 and plays again.
                mainHandler.post {
                    if (options?.loop == true) start(true) else moveTo(7)
                }
            }
        })
        player.setOnErrorListener(object : OnErrorListener.OnErrorListenerStub() {
            override fun onError(p: BinderPlayer?, what: Int, extra: Int): Boolean {
                mainHandler.post { moveTo(-1) }
                // True tells the player that the error is handled.
                return true
            }
        })
    }

    private fun moveTo(newState: Int) {
        state = newState
        // Removing before any post keeps at most one progress task pending.
        mainHandler.removeCallbacks(progressTask)
        if (newState == 4) mainHandler.post(progressTask)
        stateListeners.toList().forEach { it.onStateChanged(this, newState) }
        playerListeners.toList().forEach { it.onPlayerEvent(this, newState) }
    }

    private fun prepare() {
        // Without a source nothing is prepared, and the state stays as it was.
        val src = options?.src ?: return
        val pageCore = host.getPageManager()?.findPageById(pageId)?.pageCore
        val open = { path: String ->
            player.setDataSource(path)
            player.prepareAsync()
            moveTo(2)
        }
        // When the page is found, its options turn src into the path through getSource. Otherwise
        // src itself is opened.
        if (pageCore == null) open(src) else options?.getSource(pageCore, open)
    }

    fun getHost(): AppHost = host

    fun getPageId(): Int = pageId

    fun getPlayerId(): String = playerId

    fun getCurrentPage() = host.getPageManager()?.findPageById(pageId)

    fun getOptions(): PlayerOptions? = options

    fun playerOptions(): PlayerOptions? = options

    /**
     * Boolean options are the session's flags, the same that [getFlag] reads.
     */
    fun setOption(key: String, value: Any) {
        // Values of any other type are ignored.
        if (value is Boolean) flags[key] = value
    }

    fun putFlag(key: String, value: Boolean) {
        flags[key] = value
    }

    fun getFlag(key: String): Boolean? = flags[key]

    fun setSurface(surface: Surface?) = player.setSurface(surface)

    fun setPlayerView(view: VideoPlayerView?) {
        videoView = view
    }

    /**
     * A session in picture-in-picture outlives the page view that showed it.
     */
    fun isRetained(): Boolean = isInPip()

    /**
     * This is an identity check, so only this exact session counts as in picture-in-picture.
     */
    fun isInPip(): Boolean = PlayerWindowManager.videoPlayerInPipMode === this

    fun isPlaying(): Boolean = state == 4

    fun wasPlaying(): Boolean = wasPlaying

    fun playbackState(): Int = state

    fun playerType(): String = player.javaClass.simpleName

    /**
     * Outside prepared through completed this reports 0, so an idle, preparing, stopped, errored
     * or released player is not queried.
     */
    val currentPosition: Int
        get() = if (state in 3..7) player.currentPosition else 0

    override fun getVideoWidth(): Int = player.getVideoWidth()

    override fun getVideoHeight(): Int = player.getVideoHeight()

    /**
     * Starts or resumes; before the source is prepared it prepares it and starts once ready.
     * [fromStart] plays again from the beginning.
     */
    fun start(fromStart: Boolean) {
        when (state) {
            // For example, after an error (-1) the player is stopped and prepared again, and the
            // prepared callback starts it.
            0, -1, 6, 8 -> {
                startWhenPrepared = true
                // A released player is not prepared again, and only the flag is set.
                if (state == 8) return
                // Idle needs no stop, but error and stopped are stopped before a new
                // setDataSource.
                if (state != 0) player.stop()
                prepare()
            }
            // Already preparing, so the prepared callback will start it.
            2 -> startWhenPrepared = true
            else -> {
                // fromStart seeks to 0 first, and looping on completion passes true.
                if (fromStart) player.seekTo(0)
                player.start()
                moveTo(4)
            }
        }
    }

    fun pause() {
        // Recorded on every call, so pausing a session that is already paused sets it to false.
        wasPlaying = state == 4
        if (state == 4) {
            player.pause()
            moveTo(5)
        }
    }

    fun stop() {
        // States 2 to 7, stopped included, are stopped. Idle, error and released are left alone.
        if (state in 2..7) {
            player.stop()
            moveTo(6)
        }
    }

    fun stopPlayback() = stop()

    fun release() {
        // Releasing twice does nothing.
        if (state == 8) return
        player.release()
        moveTo(8)
    }

    fun destroy() {
        PlayerServiceManager.destroyPlayerContext(host.appId, pageId, playerId)
    }

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    fun setPipReleased(released: Boolean) {
        pipReleased = released
    }

    fun setPushMode(push: Boolean) {
        pushMode = push
    }

    /**
     * Back from the background: a session shown in picture-in-picture plays on if it was playing.
     */
    fun resumeInPip() {
        // Plays only when the session is in picture-in-picture and the last pause came while it
        // was playing.
        if (isInPip() && wasPlaying) start(false)
    }

    fun exitPopMode() {
        if (isInPip()) PlayerWindowManager.videoPlayerInPipMode = null
    }

    /**
     * The device turned: a fullscreen video follows it into portrait or landscape.
     */
    fun onRotationCallback(rotation: Int) {
        // Only a video in fullscreen turns the activity.
        if (!PlayerWindowManager.isInFullscreenMode(pageId, playerId)) return
        // 90 gives reverse landscape, 270 gives landscape, and 0 or 180 gives portrait.
        host.activity.requestedOrientation = when (rotation) {
            90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            270 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Adding the same listener twice registers it twice, and remove takes out one entry.
     */
    fun addOnStateChangedListener(l: OnPlayerStateListener) = stateListeners.add(l)
    fun removeOnStateChangedListener(l: OnPlayerStateListener) = stateListeners.remove(l)
    fun addOnPositionChangedListener(l: OnPositionListener) = positionListeners.add(l)
    fun removeOnPositionChangedListener(l: OnPositionListener) = positionListeners.remove(l)
    fun addOnCaptureListener(l: OnCaptureListener) = captureListeners.add(l)
    fun removeOnCaptureListener(l: OnCaptureListener) = captureListeners.remove(l)
    fun addOnVideoReadyListener(l: OnVideoReadyListener) = readyListeners.add(l)
    fun removeOnVideoReadyListener(l: OnVideoReadyListener) = readyListeners.remove(l)
    fun addPlayerListener(l: IPlayer.PlayerEventListener) = playerListeners.add(l)
    fun removePlayerListener(l: IPlayer.PlayerEventListener) = playerListeners.remove(l)
    fun addProgressListener(l: IPlayer.PositionListener) = progressListeners.add(l)
    fun removeProgressListener(l: IPlayer.PositionListener) = progressListeners.remove(l)

    companion object {
        // Position reports come four times a second while playing.
        private const val PROGRESS_PERIOD = 250L
    }
}
