/*
 * Tells a caller about draw passes of this view's window. setCallback wraps the callback in a
 * DrawListener and registers it on the current ViewTreeObserver, or removes it when given null.
 * Attaching always detaches the previous listener first, and the registration is posted to a later
 * main-loop turn. Detaching from the window removes the listener as well. The observer is kept so
 * that removal targets the same observer the listener was added to.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.log.FLog

open class AbsVideoPlayer : FrameLayout {

    private var videoViewTreeObserver: ViewTreeObserver? = null
    private var drawListener: DrawListener? = null

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun onDetachedFromWindow() {
        detachCallback()
        super.onDetachedFromWindow()
    }

    fun setCallback(callback: OnDrawCallback?) {
        FLog.d(TAG, "setCallback $callback")
        if (callback == null) {
            detachCallback()
        } else {
            attachCallback(callback)
        }
    }

    private fun attachCallback(callback: OnDrawCallback) {
        detachCallback()
        videoViewTreeObserver = viewTreeObserver
        drawListener = DrawListener(callback)
        // The posted block reads both fields when it runs, so a detach in between leaves the
        // observer null and nothing is added.
        post {
            FLog.d(TAG, "addOnDrawListener videoViewTreeObserver： $videoViewTreeObserver")
            videoViewTreeObserver?.addOnDrawListener(drawListener)
        }
    }

    private fun detachCallback() {
        val drawListener = this.drawListener
        if (drawListener != null) {
            // Clearing the callback first keeps the listener silent for any draw it still
            // receives.
            drawListener.callback = null
            if (videoViewTreeObserver != null) {
                videoViewTreeObserver!!.removeOnDrawListener(drawListener)
            }
            FLog.d(TAG, "removeOnDrawListener videoViewTreeObserver： $videoViewTreeObserver")
        }
        this.drawListener = null
        videoViewTreeObserver = null
    }

    interface OnDrawCallback {
        fun onDrawn()
    }

    private class DrawListener(var callback: OnDrawCallback?) :
        ViewTreeObserver.OnDrawListener {

        /**
         * Flips on each draw, so onDrawn fires on the 1st, 3rd, 5th and later odd draw passes
         * after registration.
         */
        private var armed = true

        override fun onDraw() {
            if (armed) {
                callback?.onDrawn()
                armed = false
            } else {
                armed = true
            }
        }
    }

    companion object {

        private const val TAG = "AbsVideoPlayer"

    }

}
