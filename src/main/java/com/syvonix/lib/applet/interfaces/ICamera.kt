/*
 * Contract for a native camera view. onCreateCamera builds the View and receives a Callback for
 * stop, error, init-done and scan-code reports. Update, destroy and event-handler creation each
 * take an existing View and do not make one. The EventHandler carries recording, zoom, photo and
 * frame-listener commands, each taking a data map and reporting back through an
 * INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ICamera {

    fun onCreateCamera(
        context: Context,
        params: CameraParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    fun onUpdateCamera(
        context: Context,
        params: CameraParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

    /**
     * May return null, so callers must handle a camera view that offers no EventHandler.
     */
    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    interface EventHandler {

        fun startCameraRecord(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )

        fun stopCameraRecord(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )

        fun setCameraZoom(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )

        fun takeCameraPhoto(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )

        fun cameraFrameListenerStart(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )

        fun cameraFrameListenerStop(
            data: Map<String, Any>,
            callback: INativeView.ICallback
        )
    }

    interface Callback {

        fun onStop()

        fun onError()

        /**
         * Values in the init-done map may be null, unlike those in the scan-code map.
         */
        fun onInitDone(params: Map<String, Any?>)

        fun onScanCode(params: Map<String, Any>)
    }

}
