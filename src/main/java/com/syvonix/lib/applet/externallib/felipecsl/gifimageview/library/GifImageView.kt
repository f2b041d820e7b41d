/*
 * Shows an animated GIF in an ImageView by passing the bytes from setGif to a GifAdapter. The
 * frame callback registered in init sets each decoded bitmap as the image. start and stop control
 * playback, and the adapter is released when the view detaches from the window. When a tap
 * listener is set, touches are tracked to report short taps.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import kotlin.math.abs

class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ImageView(context, attrs), GifDisplay {
    private val gifAdapter: GifAdapter by lazy { GifAdapter() }
    private var onTapListener: OnTapListener? = null
    private var downX: Float = 0F
    private var downY: Float = 0F
    private var tapCandidate: Boolean = false
    private val scaledTouchSlop by lazy { ViewConfiguration.get(getContext()).scaledTouchSlop.toFloat() }

    val gifHeight: Int
        get() = gifAdapter.getGifHeight()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (onTapListener == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapCandidate = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // A tap fires only if the press lasted under 200 ms and no move left the slop. For
                // example, a 150 ms press that drifts less than the slop counts as a tap.
                if (event.eventTime - event.downTime < 200 && tapCandidate) {
                    onTapListener?.onTap()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past the system touch slop on either axis cancels the tap until the next
                // down event.
                if (abs(event.x - downX) > scaledTouchSlop || abs(event.y - downY) > scaledTouchSlop) {
                    tapCandidate = false
                }
            }
        }
        // Every event still reaches ImageView's own handling, so tap tracking does not consume
        // touches.
        return super.onTouchEvent(event)
    }

    fun start() {
        gifAdapter.start()
    }

    fun stop() {
        gifAdapter.stop()
    }

    val gifWidth: Int
        get() = gifAdapter.getGifWidth()

    fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    interface OnTapListener {
        fun onTap()
    }

    fun setOnTapListener(onTapListener: OnTapListener) {
        this.onTapListener = onTapListener
    }

    init {
        gifAdapter.setFrameListener(object : GifAdapter.FrameListener {
            override fun onFrame(bitmap: Bitmap) {
                setImageBitmap(bitmap)
            }
        })
    }

    companion object
}
