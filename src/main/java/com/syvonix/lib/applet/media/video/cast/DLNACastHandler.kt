/*
 * Defines the operations for casting video to a DLNA media device: device discovery, listener and
 * callback registration, the cast itself, playback and volume control, and status queries. Query
 * methods take the target device and report through a DLNAGetInfoListener instead of returning a
 * value. DLNACastHandlerHelper supplies the implementation. When no implementation can be loaded,
 * it falls back to DefaultDLNACastHandler, which only logs.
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

interface DLNACastHandler {

    fun init(context: Context)

    /**
     * maxSeconds defaults to 60 when callers omit it. Implementations cannot redeclare the
     * default, because Kotlin forbids default values on overriding functions.
     */
    fun searchDevice(maxSeconds: Int = 60)

    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener)

    fun unregisterDeviceListener(listener: OnCastMediaDeviceRegistryListener)

    fun registerSubscriptionListener(listener: IDLNASubscriptionListener)

    fun unregisterSubscriptionListener()

    fun registerActionCallbacks(vararg callbacks: IDLNACastActionCallback<*>)

    fun unregisterActionCallbacks()

    fun cast(device: CastMediaDevice, cast: CastVideo)

    fun setVolume(percent: Int)

    fun getVolumeInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<Int>)

    fun getTransportInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastTransportState>)

    fun setBrightness(percent: Int)

    fun setMute(mute: Boolean)

    fun play()

    fun pause()

    fun getPositionInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastPositionInfo>)

    fun seekTo(position: Long)

    fun stop()

    fun bindCastService(context: Context)

    fun unbindCastService(context: Context)

    fun release()

}
