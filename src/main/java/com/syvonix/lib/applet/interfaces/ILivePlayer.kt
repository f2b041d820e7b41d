/*
 * Contract for a native live-player view with the same lifecycle as ICamera: create it with a
 * Callback, then update it, destroy it or build an EventHandler from an existing View. Unlike the
 * camera, it also receives page pause and resume. It exposes its current params and an integer
 * state, and it keeps named boolean flags through setBooleanValue and getBooleanValue.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePlayer {

    /**
     * The state codes run from 21 to 27. ILivePusher uses 31 to 37, so the two sets never collide.
     */
    companion object {
        const val INIT = 21 // 初始化
        const val PLAY = 22 // 直播
        const val PAUSE = 23 // 暂停
        const val STOP = 24 // 停止
        const val ERROR_STOP = 25 // 停止
        const val ERROR = 26 // 错误
        const val PLAYING = 27
    }

    fun onCreateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    fun onUpdateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    fun onPagePause(isByNavigate: Boolean)

    fun onPageResume(isByNavigate: Boolean)

    /**
     * Both params are nullable, so readers must handle the case where none are held.
     */
    val livePlayerParams: LivePlayerParams?

    val showNativeViewParams: ShowNativeViewParams?

    val state: Int

    fun setBooleanValue(key: String, value: Boolean)

    fun getBooleanValue(key: String): Boolean

    /**
     * The result is nullable, so a player view may come with no command handler.
     */
    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    interface EventHandler {

        fun livePlayerMute(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePlayerPlay(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun liveplayerPause(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun liveplayerResume(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun liveplayerStop(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun liveplayerSnapshot(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun liveplayerRequestFullScreen(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePlayerExitFullScreen(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePlayerExitPictureInPicture(
            data: Map<String, Any>,
            callback: INativeView.ICallback?
        )
    }

    interface Callback {

        /**
         * Every map here allows null values, unlike the maps in ILivePusher's Callback, which are
         * non-null valued.
         */
        fun onNetStatus(params: Map<String, Any?>)

        fun onAudioVolumeNotify(params: Map<String, Any?>)

        fun onFullScreenChange(params: Map<String, Any?>)

        fun onEnterPictureInPicture()

        fun onLeavePictureInPicture()

        fun onStateChange(params: Map<String, Any?>)

        fun onObjectFit(params: Map<String, Any?>)
    }

}
