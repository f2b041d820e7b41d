package com.syvonix.mop.cast.apis

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.AbsFinDLNACastHandlerFactory
import com.syvonix.lib.applet.media.video.cast.DLNACastHandler
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNAGetInfoListener
import com.syvonix.lib.applet.media.video.cast.listener.IDLNACastActionCallback
import com.syvonix.lib.applet.media.video.cast.listener.IDLNASubscriptionListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

/**
 * Stand-in for the DLNA cast plugin (outside code, not served): a plain in-memory renderer
 * device instead of a network one. A search finds this one device; cast, play, pause, seek,
 * stop, volume and mute change its state, and the info calls report that state.
 */
class FinDLNACastServiceFactory : AbsFinDLNACastHandlerFactory<DLNACastHandler>() {
    override fun createCastService(): DLNACastHandler = StandInRenderer()
}

class StandInRenderer : DLNACastHandler {
    val device = CastMediaDevice("Stand-in renderer", "uuid:stand-in-renderer", "MediaRenderer")
    private val deviceListeners = mutableListOf<OnCastMediaDeviceRegistryListener>()
    private var subscription: IDLNASubscriptionListener? = null
    private var video: CastVideo? = null
    private var state = CastTransportState.NO_MEDIA_PRESENT
    private var positionMs = 0L
    private var startedAt = 0L
    private var volume = 50
    private var muted = false

    private fun elapsedMs() =
        if (state == CastTransportState.PLAYING) positionMs + System.currentTimeMillis() - startedAt else positionMs

    private fun moveTo(newState: CastTransportState) {
        positionMs = elapsedMs()
        startedAt = System.currentTimeMillis()
        state = newState
        subscription?.onSubscriptionTransportStateChanged(newState)
    }

    private fun time(ms: Long) = "%02d:%02d:%02d".format(ms / 3600000, ms / 60000 % 60, ms / 1000 % 60)

    override fun init(context: Context) {}
    override fun searchDevice(maxSeconds: Int) = deviceListeners.toList().forEach { it.onDeviceAdded(device) }
    override fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) { deviceListeners += listener }
    override fun unregisterDeviceListener(listener: OnCastMediaDeviceRegistryListener) { deviceListeners -= listener }
    override fun registerSubscriptionListener(listener: IDLNASubscriptionListener) { subscription = listener }
    override fun unregisterSubscriptionListener() { subscription = null }
    override fun registerActionCallbacks(vararg callbacks: IDLNACastActionCallback<*>) {}
    override fun unregisterActionCallbacks() {}

    override fun cast(device: CastMediaDevice, cast: CastVideo) {
        video = cast
        positionMs = 0
        moveTo(CastTransportState.PLAYING)
    }

    override fun setVolume(percent: Int) { volume = percent.coerceIn(0, 100) }
    override fun getVolumeInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<Int>) =
        listener.onGetInfoResult(if (muted) 0 else volume, "")

    override fun getTransportInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastTransportState>) =
        listener.onGetInfoResult(state, "")

    override fun setBrightness(percent: Int) {}
    override fun setMute(mute: Boolean) { muted = mute }
    override fun play() { if (video != null) moveTo(CastTransportState.PLAYING) }
    override fun pause() { if (state == CastTransportState.PLAYING) moveTo(CastTransportState.PAUSED_PLAYBACK) }

    override fun getPositionInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastPositionInfo>) {
        val v = video ?: return listener.onGetInfoResult(null, "no media")
        val ms = elapsedMs().coerceAtMost(if (v.duration > 0) v.duration else Long.MAX_VALUE)
        listener.onGetInfoResult(CastPositionInfo(ms / 1000, v.duration / 1000, time(ms), time(v.duration)), "")
    }

    override fun seekTo(position: Long) {
        positionMs = position
        startedAt = System.currentTimeMillis()
    }

    override fun stop() {
        moveTo(CastTransportState.STOPPED)
        positionMs = 0
    }

    override fun bindCastService(context: Context) {}
    override fun unbindCastService(context: Context) {}
    override fun release() { deviceListeners.clear(); subscription = null }
}
