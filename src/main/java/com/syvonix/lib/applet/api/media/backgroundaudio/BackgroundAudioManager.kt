/*
 * Plays one audio source at a time through a single, lazily created MediaPlayer, holds audio focus
 * while playing and reports every playback change as a broadcast intent. play() stores the track
 * details and then either resumes the current source or resets the player and prepares the new one
 * asynchronously. The prepared listener applies any pending or initial seek and, unless paused,
 * asks for audio focus; the player only starts once focus is granted. Public calls and player
 * listeners share one set of state flags that decide which path the next play() takes. Pause,
 * stop, completion and errors all release focus and cancel the repeating progress broadcast.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainThreadUtil
import org.json.JSONObject

/**
 * Process-wide singleton created only through getOrCreate. It stores the application context so no
 * Activity is kept alive.
 */
internal class BackgroundAudioManager private constructor(private val context: Context, private var callback: BackgroundAudioCallback?) {

    interface BackgroundAudioCallback {
        fun onCoverLoaded(bitmap: Bitmap)
        fun onPlayStarted()
        fun onPauseRequested()
        fun onEnded()
        fun onError()
    }

    companion object {
        @Volatile
        private var instance: BackgroundAudioManager? = null

        /**
         * Double-checked locking on the companion. A callback passed after the first creation is
         * ignored, so use setCallback to replace it.
         */
        fun getOrCreate(context: Context, callback: BackgroundAudioCallback): BackgroundAudioManager {
            return instance ?: synchronized(this) {
                instance ?: BackgroundAudioManager(context.applicationContext, callback).also { instance = it }
            }
        }
    }

    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Only one of these two is set, depending on API level, and abandonAudioFocus clears whichever
     * one is in use.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var legacyFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Kept as a separate Lazy so pause, stop and seekTo can test isInitialized() and return
     * early without creating a MediaPlayer.
     */
    private val mediaPlayerLazy = lazy {
        MediaPlayer().apply { setupPlayer(this) }
    }
    private val mediaPlayer: MediaPlayer by mediaPlayerLazy

    private var src: String = ""
    private var title: String = ""
    private var artist: String? = null
    private var album: String? = null
    private var coverUrl: String? = null
    /**
     * Start position in seconds. seekTo multiplies it by 1000 for the player, and the prepared
     * listener applies it when it is greater than zero.
     */
    private var seekPosition: Double = 0.0
    /**
     * Applied as playback speed only on API 23 and above; older players ignore it.
     */
    private var playbackRate: Float = 1.0f
    private var coverBitmap: Bitmap? = null

    /**
     * These flags are shared by the public calls and the player listeners. When stopped, completed
     * or errored is set, or the source changes, the next play() does a full reset and prepare
     * instead of a resume.
     */
    private var prepared = false
    private var playing = false
    private var paused = false
    private var stopped = false
    private var completed = false
    private var errored = false
    /**
     * Last percentage (0 to 100) from the buffering listener, used to derive the "buffered"
     * seconds in status events.
     */
    private var bufferPercent: Int = 0

    private var debugEnabled = false
    private var category: String? = null

    /**
     * Seconds to seek to once prepared, set by seekTo(position, true) before preparation finishes.
     * The prepared listener reads it once and clears it.
     */
    private var pendingSeek: Double? = null
    private var progressRunnable: Runnable? = null
    private val progressInterval = 500L

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * Any category change stops playback first, so the resulting onStop broadcast still carries
     * the old category.
     */
    fun setCategory(newCategory: String?) {
        if (newCategory != category) {
            stop()
        }
        category = newCategory
    }

    fun getCallback(): BackgroundAudioCallback? = callback

    fun setCallback(callback: BackgroundAudioCallback?) {
        this.callback = callback
    }

    fun getCoverBitmap(): Bitmap? = coverBitmap

    fun play(
        src: String,
        title: String,
        artist: String?,
        album: String?,
        coverUrl: String?,
        seekPosition: Double,
        playbackRate: Float
    ) {
        try {
            val prevSrc = this.src
            val prevSeek = this.seekPosition
            this.src = src
            this.title = title
            this.artist = artist
            this.album = album
            this.coverUrl = coverUrl
            this.seekPosition = seekPosition
            this.playbackRate = playbackRate

            // A new start position discards a buffered seek so the explicitly requested position
            // wins.
            if (seekPosition != prevSeek) {
                pendingSeek = null
            }

            val srcChanged = src != prevSrc
            // Resume path. If the player is not yet prepared, clearing paused is enough, because
            // the prepared listener then starts it.
            if (!srcChanged && !stopped && !completed && !errored) {
                paused = false
                if (prepared) {
                    logDebug("play, previous state:paused")
                    startIfIdle()
                }
            } else {
                when {
                    stopped -> logDebug("play, previous state:stopped")
                    completed -> logDebug("play, previous state:completion)")
                    errored -> logDebug("play, previous state:error")
                    else -> logDebug("play(change src)")
                }
                // Full path. resetState also drops the old cover, and reading mediaPlayer here
                // creates the player on first use.
                resetState()
                mediaPlayer.reset()
                mediaPlayer.setDataSource(src)
                mediaPlayer.prepareAsync()
                notifyWaiting()
            }

            // The cover is loaded after the state reset so the reset does not wipe a freshly
            // loaded bitmap.
            if (coverUrl != null) {
                loadCover(coverUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errored = true
            notifyError(-1, "ERROR_UNKNOWN")
            callback?.onError()
        }
    }

    private fun resetState() {
        playing = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferPercent = 0
        prepared = false
        coverBitmap = null
        pendingSeek = null
    }

    /**
     * Does not start the player directly: playback begins only inside requestAudioFocus when the
     * request is granted.
     */
    private fun startIfIdle() {
        try {
            if (!mediaPlayer.isPlaying) {
                logDebug("start")
                requestAudioFocus()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startPlayer() {
        try {
            // Speed is set through playbackParams first, and start() is skipped if the player is
            // already playing afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate)
                if (!mediaPlayer.isPlaying) {
                    mediaPlayer.start()
                }
            } else {
                mediaPlayer.start()
            }
            // Flags are updated before the callback and the broadcast, so listeners that query
            // isPaused() see the new state.
            playing = true
            paused = false
            errored = false
            callback?.onPlayStarted()
            notifyPlay()
            startProgressUpdates()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Focus and progress updates are released even when already paused or stopped. paused is set
     * even if the player is not playing yet, which keeps the prepared listener from auto-starting
     * it.
     */
    fun pause() {
        if (!mediaPlayerLazy.isInitialized()) return
        stopProgressUpdates()
        abandonAudioFocus()
        if (paused || stopped) return
        paused = true
        try {
            if (mediaPlayer.isPlaying) {
                logDebug("pause")
                try {
                    mediaPlayer.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyPause()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same source: this resumes, unless the manager is stopped, completed or errored, in which
     * case it reloads from the stored seek position.
     */
    fun reloadSource() {
        play(src, title, artist, album, coverUrl, seekPosition, playbackRate)
    }

    fun stop() {
        if (!mediaPlayerLazy.isInitialized()) {
            return
        }
        stopProgressUpdates()
        abandonAudioFocus()
        // Once stopped, the next play takes the full reset-and-prepare path, even for the same
        // source.
        if (stopped) return
        stopped = true
        try {
            // pause() never clears playing, so stopping a paused track still sends onStop.
            if (playing) {
                logDebug("stop")
                try {
                    mediaPlayer.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyStop()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns the player to the idle state whether or not it was playing; a new play() must
        // set the data source again.
        mediaPlayer.reset()
    }

    fun getAlbum(): String? = album

    fun getArtist(): String? = artist

    fun getTitle(): String = title

    fun isPaused(): Boolean = paused

    /**
     * Position is in seconds. For example, 12.5 becomes seekTo(12500) in milliseconds.
     */
    fun seekTo(position: Double, onlyBufferIt: Boolean) {
        if (!mediaPlayerLazy.isInitialized()) {
            return
        }
        if (stopped) return
        // Before preparation, a buffer-only seek is only remembered. A normal seek is still passed
        // to the player, and any exception it throws is caught below.
        if (onlyBufferIt && !prepared) {
            pendingSeek = position
            return
        }
        logDebug("seekTo " + position.toString() + "s")
        try {
            mediaPlayer.seekTo((position * 1000).toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        notifySeeking()
    }

    private fun loadCover(url: String) {
        ImageLoader.get(context).load(
            url,
            object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    logDebug("loadCover onLoadSuccess")
                    // Drops results for an older URL when play() changed coverUrl while the load
                    // was in flight.
                    if (url == coverUrl) {
                        coverBitmap = bitmap
                        callback?.onCoverLoaded(bitmap)
                    }
                }

                override fun onLoadFailure() {
                    logDebug("loadCover onLoadFailure!")
                }
            }
        )
    }

    private fun logDebug(msg: String) {
        if (debugEnabled) {
            Log.d("BackgroundAudioManager", msg)
        }
    }

    private fun setupPlayer(player: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }

        player.setOnInfoListener { mp, what, extra ->
            logDebug("OnInfoListener " + mp + ", " + what + ", " + extra)
            when (what) {
                // Only buffering start is forwarded, as onWaiting; returning true marks every info
                // event as handled.
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> notifyWaiting()
            }
            true
        }

        player.setOnPreparedListener { mp ->
            logDebug("OnPrepared " + mp)
            prepared = true
            notifyCanplay()

            val pending = pendingSeek
            pendingSeek = null
            // A positive pending seek takes priority over seekPosition. For example, with
            // seekPosition 30 and seekTo(10, true) called before preparation, playback starts at
            // 10 s; a pending value of 0 falls back to 30.
            if (pending != null && pending > 0) {
                seekTo(pending, false)
            } else if (seekPosition > 0) {
                seekTo(seekPosition, false)
            }

            // Starts automatically unless pause() was called while preparing.
            if (!paused) startIfIdle()
        }

        player.setOnBufferingUpdateListener { mp, percent ->
            logDebug("OnBufferingUpdate " + mp + ", " + percent)
            if (bufferPercent != percent) {
                bufferPercent = percent
            }
        }

        player.setOnCompletionListener { mp ->
            logDebug("OnCompletion " + mp)
            // playing stays true here, and completed forces the next play() to reload the source.
            completed = true
            stopProgressUpdates()
            abandonAudioFocus()
            notifyEnded()
            callback?.onEnded()
        }

        player.setOnSeekCompleteListener { mp ->
            logDebug("OnSeekComplete " + mp)
            notifySeeked()
        }

        player.setOnErrorListener { mp, what, extra ->
            logDebug("OnError " + mp + ", " + what + ", " + extra)
            errored = true
            stopProgressUpdates()
            abandonAudioFocus()

            // The extra code is checked first for specific causes. Otherwise what decides the
            // message, and anything else is reported as -1 "ERROR_UNKNOWN".
            when (extra) {
                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> notifyError(extra, "MEDIA_ERROR_UNSUPPORTED")
                MediaPlayer.MEDIA_ERROR_MALFORMED -> notifyError(extra, "MEDIA_ERROR_MALFORMED")
                MediaPlayer.MEDIA_ERROR_IO -> notifyError(extra, "MEDIA_ERROR_IO")
                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> notifyError(extra, "MEDIA_ERROR_TIMED_OUT")
                else -> {
                    when (what) {
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> notifyError(what, "MEDIA_ERROR_SERVER_DIED")
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> notifyError(what, "MEDIA_ERROR_UNKNOWN")
                        else -> notifyError(-1, "ERROR_UNKNOWN")
                    }
                }
            }
            callback?.onError()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
    }

    private fun requestAudioFocus() {
        // Releases any earlier request so at most one focus request is held at a time.
        abandonAudioFocus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Permanent and transient loss pause playback and tell the callback. A duck request
            // and a regained focus are only logged, so volume is not changed and playback is not
            // resumed.
            val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause()
                        callback?.onPauseRequested()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause()
                        callback?.onPauseRequested()
                    }
                }
            }
            // Focus changes are delivered on the main handler, the same thread the progress
            // runnable uses.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setOnAudioFocusChangeListener(listener, MainThreadUtil.getMainHandler())
                .build()
            val result = audioManager.requestAudioFocus(audioFocusRequest!!)
            // Only an immediate grant starts the player; failed and delayed results are only
            // logged.
            when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    startPlayer()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
            }
        } else {
            // Pre-API 26 path. The listener is kept in a field because the deprecated abandon call
            // needs the same instance.
            legacyFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause()
                        callback?.onPauseRequested()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause()
                        callback?.onPauseRequested()
                    }
                }
            }
            @Suppress("DEPRECATION")
            val result = audioManager.requestAudioFocus(
                legacyFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    startPlayer()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
            }
        }
    }

    /**
     * Safe to call when no focus is held, since it only acts on a stored request or listener.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
            audioFocusRequest = null
        } else {
            legacyFocusListener?.let {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(it)
            }
            legacyFocusListener = null
        }
    }

    private fun startProgressUpdates() {
        // Cancels any queued runnable first so at most one progress loop runs.
        stopProgressUpdates()
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                // Re-posts itself every 500 ms and sends onTimeUpdate only while the player is
                // actually playing.
                override fun run() {
                    if (mediaPlayer.isPlaying) {
                        notifyTimeUpdate()
                    }
                    MainThreadUtil.getMainHandler().postDelayed(progressRunnable!!, progressInterval)
                }
            }
        }
        MainThreadUtil.getMainHandler().postDelayed(progressRunnable!!, progressInterval)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let { MainThreadUtil.getMainHandler().removeCallbacks(it) }
        progressRunnable = null
    }

    // ----------- Events -----------

    private fun dispatchEvent(event: String, data: JSONObject? = null) {
        // Receivers tell players apart by the category added below, and delivery is limited to
        // holders of the permission from broadcastPermission().
        val intent = Intent("finclip.backgroundaudio.EVENT")
        intent.putExtra("event", event)
        if (data != null) {
            intent.putExtra("data", data.toString())
        }
        category?.let { intent.addCategory(it) }
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    private fun notifyCanplay() {
        dispatchEvent("onCanplay", buildStatusJson())
    }

    private fun notifyPlay() {
        dispatchEvent("onPlay")
    }

    private fun notifyPause() {
        dispatchEvent("onPause")
    }

    private fun notifyStop() {
        dispatchEvent("onStop")
    }

    private fun notifyEnded() {
        dispatchEvent("onEnded")
    }

    private fun notifySeeking() {
        dispatchEvent("onSeeking")
    }

    private fun notifySeeked() {
        dispatchEvent("onSeeked")
    }

    private fun notifyWaiting() {
        dispatchEvent("onWaiting")
    }

    private fun notifyTimeUpdate() {
        dispatchEvent("onTimeUpdate", buildStatusJson())
    }

    /**
     * errCode is the MediaPlayer constant, or -1 when no known code matched.
     */
    private fun notifyError(errCode: Int, errMsg: String) {
        dispatchEvent(
            "onError",
            JSONObject().put("errCode", errCode).put("errMsg", errMsg)
        )
    }

    /**
     * Times are converted from milliseconds to seconds, with negative values clamped to 0. For
     * example, a duration of 200000 ms and bufferPercent 40 give duration 200.0 and buffered 80.0.
     */
    private fun buildStatusJson(): JSONObject {
        val duration = mediaPlayer.duration.coerceAtLeast(0) / 1000f
        val currentTime = mediaPlayer.currentPosition.coerceAtLeast(0) / 1000f
        val json = JSONObject()
        json.put("duration", duration)
        json.put("currentTime", currentTime)
        // paused is taken from the player itself, not from the paused flag, so it is also true
        // while preparing or after completion.
        json.put("paused", !mediaPlayer.isPlaying)
        json.put("buffered", duration * (bufferPercent.toFloat() / 100f))
        return json
    }

}
