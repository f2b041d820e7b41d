/*
 * Makes a FrameLayout that the user can drag around its parent by touch, and that snaps to the
 * nearer side edge when released. onTouchEvent tracks raw screen coordinates. A move becomes a
 * drag only once it crosses the system touch slop; after that, each delta is added to the
 * translation and the event is consumed. Gestures that never become a drag go to FrameLayout's own
 * handling, so click listeners on subclasses still fire. After a drag, snapToEdge animates the
 * view to the left or right margin and keeps it vertically between the top bars and the parent's
 * bottom.
 */
package com.syvonix.lib.applet.media.video

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel

open class PipViewContainer(private val host: Host) : FrameLayout(host.activity) {

    companion object {
        private const val TAG = "PipViewContainer"
    }

    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging: Boolean = false
    /**
     * This is the minimum movement in pixels before a press turns into a drag.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * This margin, 16dp converted to pixels, is kept between the docked window and the parent's
     * edges.
     */
    val dockEdge: Int = 16.dpToPx(context)

    private fun snapToEdge() {
        val parent = (parent as View)
        // The scaled size is used because the drawn size may differ from the layout size.
        val w = width * scaleX
        val h = height * scaleY
        // The window docks to the side that holds its horizontal centre. For example, with
        // parent.right 1080, w 400 and translationX 500, the centre is at 700, which is past 540,
        // so the window goes to 680 minus dockEdge.
        val destinationX = if ((translationX + (w / 2)) > (parent.right / 2.0)) {
            parent.right - w - dockEdge // 右吸
        } else {
            dockEdge.toFloat() // 左吸
        }

        val navigationBarHeight =
            (host as? AppHost)?.getNavigationBarContainer()?.getNavigationBarHeightInPixel() ?: 0
        var statusBarHeight = context.getStatusBarHeightInPixel()
        // In fullscreen mode the status bar height is ignored.
        if (PlayerWindowManager.isInFullscreenMode()) {
            statusBarHeight = 0
        }

        // Within dockEdge of the top bars, the window is pinned just below them. Lower than
        // dockEdge above the parent's bottom, it is pinned at that line. Anywhere else, its
        // vertical position is kept.
        val destinationY = if (translationY < (navigationBarHeight + statusBarHeight + dockEdge)) {
            (navigationBarHeight + statusBarHeight).toFloat()
        } else if (translationY > (parent.bottom - h - dockEdge)) {
            parent.bottom - h - dockEdge
        } else {
            translationY
        }

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(this@PipViewContainer, "translationX", translationX, destinationX),
                ObjectAnimator.ofFloat(this@PipViewContainer, "translationY", translationY, destinationY)
            )
            // Both axes animate together over the platform's short animation time.
            duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            start()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        // Raw coordinates are used because the view itself moves while it is dragged, which would
        // shift view-relative coordinates.
        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = x
                startY = y
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    val deltaX = x - lastX
                    val deltaY = y - lastY
                    Log.v(TAG, "translationX=$translationX ; translationY=$translationY  ;  deltaX=$deltaX ;deltaY=$deltaY")
                    translationX += deltaX
                    translationY += deltaY
                } else {
                    val deltaX = x - startX
                    val deltaY = y - startY
                    // Until the slop is crossed, distance is measured from the press point, not
                    // from the previous event.
                    dragging = Math.abs(deltaX) >= touchSlop || Math.abs(deltaY) >= touchSlop
                }
                lastX = x
                lastY = y
                // Drag moves are consumed, so FrameLayout does not treat them as part of a click.
                return if (!dragging) {
                    super.onTouchEvent(event)
                } else {
                    true
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap resets the tracking state and lets the superclass perform the click.
                if (!dragging) {
                    startX = 0f
                    startY = 0f
                    lastX = 0f
                    lastY = 0f
                    dragging = false
                    return super.onTouchEvent(event)
                }
                snapToEdge() // 吸附
                dragging = false
                return true
            }
            else -> {
            }
        }
        // ACTION_DOWN and other actions reach the superclass here, whose answer to DOWN decides
        // whether later events of the gesture arrive.
        return super.onTouchEvent(event)

    }


}
