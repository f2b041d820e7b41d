/*
 * A ViewDragHelper that tracks only the left edge does the dragging. The layout hands it touch
 * events while the gesture is enabled, and its callback captures only the content view, and only
 * for a pointer that touched the left edge. As the content moves, the callback turns its left
 * offset into a fraction of the width and tells the listener when that fraction passes the
 * threshold and when the content is fully off screen. On release the helper settles the view to
 * one side, and computeScroll drives that animation frame by frame.
 */
package com.syvonix.lib.applet.core.swipeback

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

/**
 * Wraps an activity's content: a drag from the left edge slides the content to the right, and a
 * release past the threshold slides it out and reports [SwipeBackListener.onContentViewSwipedBack].
 */
class SwipeBackLayout(context: Context) : FrameLayout(context) {

    interface SwipeBackListener {
        fun onContentViewSwipedBack()

        fun onScrollStateChange(state: Int, scrollPercent: Float)

        fun onScrollOverThreshold()

        fun onEdgeTouch(edge: Int)
    }

    private var listener: SwipeBackListener? = null
    private var contentView: View? = null
    private var enableGesture = true
    private var scrollPercent = 0f
    private var overThreshold = false

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, DragCallback()).apply {
        setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    private inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            child === contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId)

        override fun onEdgeTouched(edgeFlags: Int, pointerId: Int) {
            // Each new edge touch rearms the threshold report, so it fires at most once per
            // gesture.
            overThreshold = false
            listener?.onEdgeTouch(edgeFlags)
        }

        override fun getViewHorizontalDragRange(child: View): Int = width

        /**
         * The content can only move to the right, between 0 and the full width.
         */
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            left.coerceIn(0, width)

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            // Example: a left of 324 in a layout 1080 wide gives 0.3. A zero width, before layout,
            // yields 0 instead of dividing by zero.
            scrollPercent = if (width == 0) 0f else left.toFloat() / width
            // Once set, the flag stays set until the next edge touch, even if the content is
            // dragged back below the threshold.
            if (!overThreshold && scrollPercent >= THRESHOLD) {
                overThreshold = true
                listener?.onScrollOverThreshold()
            }
            // Both the drag and the settle animation move the view through this callback, so a
            // release that slides the content out to the full width also reports the swipe-back
            // here.
            if (scrollPercent >= 1f) {
                listener?.onContentViewSwipedBack()
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Any rightward fling, or a release beyond 0.3 of the width, slides the content out to
            // the full width; otherwise it goes back to 0. Example: released at 0.25 with xvel 0
            // it returns, and at 0.25 with xvel 50 it leaves. At exactly 0.3 with no rightward
            // velocity it returns, although the threshold was already reported.
            val left = if (xvel > 0 || scrollPercent > THRESHOLD) width else 0
            dragHelper.settleCapturedViewAt(left, 0)
            // The invalidate starts the redraw whose computeScroll steps the settle animation.
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            // The percent passed here is the last one computed from a position change.
            listener?.onScrollStateChange(state, scrollPercent)
        }
    }

    fun setSwipeBackListener(listener: SwipeBackListener) {
        this.listener = listener
    }

    fun setEnableGesture(enable: Boolean) {
        enableGesture = enable
    }

    /** The view that the drag moves; it is added by the caller. */
    fun setContentView(view: View) {
        contentView = view
    }

    /**
     * With the gesture off, nothing is intercepted and the children get every touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        enableGesture && dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enableGesture) {
            return super.onTouchEvent(event)
        }
        // Returning true keeps the rest of the gesture coming to this layout, so the helper sees
        // every move and the release.
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        // continueSettling moves the view one step, and while it reports more to do, another frame
        // is requested.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        /**
         * The fraction of the width that must be passed for the threshold report, and past which a
         * release completes the swipe.
         */
        const val THRESHOLD = 0.3f
    }
}
