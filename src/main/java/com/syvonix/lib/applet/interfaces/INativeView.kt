/*
 * Generic native-view contract. onCreateView builds a view that can send named events with a
 * detail map through an EventChannel. onInvokeNativeViewTask runs a task against an existing view
 * and reports through ICallback success or failure.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface INativeView {

    /**
     * May return null. The method declares reflection-related exceptions, so Java callers must
     * catch them.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View?

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    interface ICallback {

        fun onSuccess(data: Map<String, Any?>)

        fun onFail(data: Map<String, Any?>)

    }

    interface EventChannel {

        fun send(eventName: String, detail: Map<String, Any?>)
    }
}
