/*
 * Contract for a native live-pusher view with the same create, update, destroy and event-handler
 * lifecycle as ILivePlayer. It also has page pause and resume, current params, an integer state
 * and keyed boolean flags. Its EventHandler covers starting and stopping the push and the preview,
 * pause and resume, camera switch, torch, snapshot, volume settings and background-music playback.
 * Its Callback reports background-music start, progress and completion, network status, volume,
 * errors and state changes.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePusher {

    /**
     * The state codes occupy 31 to 37, next to the player's 21 to 27.
     */
    companion object {
        const val INIT = 31 // 初始化
        const val PUSH = 32 // 推流中
        const val PAUSE = 33 // 暂停
        const val STOP = 34 // 停止
        const val ERROR_STOP = 35 // 停止
        const val ERROR = 36 // 错误
        const val PUSHING = 37
        /**
         * This is a string key rather than a state code, so it fits the String key parameter of
         * setBooleanValue and getBooleanValue.
         */
        const val PERMISSION_COMPLETE_KEY = "onPusherPermissionComplete"
    }

    fun onCreateLivePusher(
        context: Context,
        params: LivePusherParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    fun onUpdateLivePusher(
        context: Context,
        params: LivePusherParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)
    /**
     * The result is nullable, so a pusher view may come with no command handler.
     */
    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onPagePause(isByNavigate: Boolean)

    fun onPageResume(isByNavigate: Boolean)

    val livePusherParams: LivePusherParams?

    val showNativeViewParams: ShowNativeViewParams?

    val state: Int

    fun setBooleanValue(key: String, value: Boolean)

    fun getBooleanValue(key: String): Boolean

    interface EventHandler {

        fun livePusherStart(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherStartPreview(
            data: Map<String, Any?>,
            callback: INativeView.ICallback?
        )

        fun livePusherStopPreview(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherStop(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherPause(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherResume(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherSwitchCamera(
            data: Map<String, Any?>,
            callback: INativeView.ICallback?
        )

        fun livePusherToggleTorch(
            data: Map<String, Any?>,
            callback: INativeView.ICallback?
        )

        fun livePusherSnapshot(data: Map<String, Any?>, callback: INativeView.ICallback?)

        fun livePusherSetBGMVolume(
            data: Map<String, Any?>,
            callback: INativeView.ICallback?
        )

        fun livePusherSetMICVolume(
            data: Map<String, Any?>,
            callback: INativeView.ICallback?
        )

        /**
         * Play, pause, resume and stop BGM take maps whose values are non-null. The earlier
         * commands, including the volume setters, take maps that allow null values.
         */
        fun livePusherPlayBGM(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePusherPauseBGM(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePusherResumeBGM(data: Map<String, Any>, callback: INativeView.ICallback?)

        fun livePusherStopBGM(data: Map<String, Any>, callback: INativeView.ICallback?)
    }

    /**
     * Every callback map here has non-null values. The BGM start and complete events carry no data
     * at all.
     */
    interface Callback {

        fun onBgmStart()

        fun onBgmProgress(params: Map<String, Any>)

        fun onBgmComplete()

        fun onNetStatus(params: Map<String, Any>)

        fun onAudioVolumeNotify(params: Map<String, Any>)

        fun onError(params: Map<String, Any>)

        fun onStateChange(params: Map<String, Any>)
    }
}
