/*
 * No-op DLNACastHandler that is returned when the cast library's factory cannot be loaded. Every
 * method only writes the same debug log line, so callers can use the handler without null checks.
 * Nothing is stored or started, and no listener or callback passed in is ever invoked. Code
 * waiting on a query result therefore receives nothing.
 */
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNAGetInfoListener
import com.syvonix.lib.applet.media.video.cast.listener.IDLNACastActionCallback
import com.syvonix.lib.applet.media.video.cast.listener.IDLNASubscriptionListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.log.FLog

class DefaultDLNACastHandler : DLNACastHandler {

    private val tag = "DefaultDLNACastHandler"

    /**
     * Shared by all the overrides; it logs at debug level through FLog under the class tag.
     */
    private fun log() {
        FLog.d(tag, "This method is invalid , cast library has not been imported or the classpath of the screen cast library has been tampered with")
    }

    override fun init(context: Context) {
        log()
    }

    /**
     * maxSeconds is ignored and no discovery runs.
     */
    override fun searchDevice(maxSeconds: Int) {
        log()
    }

    override fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        log()
    }

    override fun unregisterDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        log()
    }

    override fun registerSubscriptionListener(listener: IDLNASubscriptionListener) {
        log()
    }

    override fun unregisterSubscriptionListener() {
        log()
    }

    override fun registerActionCallbacks(vararg callbacks: IDLNACastActionCallback<*>) {
        log()
    }

    override fun unregisterActionCallbacks() {
        log()
    }

    override fun cast(device: CastMediaDevice, cast: CastVideo) {
        log()
    }

    override fun setVolume(percent: Int) {
        log()
    }

    /**
     * The listener is dropped, so a caller expecting a volume reply never hears back.
     */
    override fun getVolumeInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<Int>) {
        log()
    }

    override fun getTransportInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastTransportState>) {
        log()
    }

    override fun setBrightness(percent: Int) {
        log()
    }

    override fun setMute(mute: Boolean) {
        log()
    }

    override fun play() {
        log()
    }

    override fun pause() {
        log()
    }

    /**
     * Like getTransportInfo, this never calls back, so DLNACastLoopStatusInfoHelper forwards
     * nothing while this handler is in use.
     */
    override fun getPositionInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastPositionInfo>) {
        log()
    }

    override fun seekTo(position: Long) {
        log()
    }

    override fun stop() {
        log()
    }

    override fun bindCastService(context: Context) {
        log()
    }

    override fun unbindCastService(context: Context) {
        log()
    }

    /**
     * Nothing is held here to free, and each fallback from DLNACastHandlerHelper is a fresh
     * instance anyway.
     */
    override fun release() {
        log()
    }

}
