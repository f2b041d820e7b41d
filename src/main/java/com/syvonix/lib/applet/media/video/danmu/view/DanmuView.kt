/*
 * Shows scrolling comment lines over a video. The Controller adds each line as a child, places it
 * on the next row and slides it across with its own animator, then removes it when the animator
 * ends. In same-layer mode the view stays invisible and every animation frame invalidates it, so
 * an owner can paint the lines through Controller.draw.
 */
package com.syvonix.lib.applet.media.video.danmu.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.Surface
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.danmu.DanmuDirection
import com.syvonix.lib.applet.media.video.danmu.factory.DanmuTextFactory

/**
 * The danmu layer over a video: each line crosses the view in [DURATION] ms on one of the rows.
 * In same-layer mode the owner paints it through [Controller.draw] instead of showing it.
 */
class DanmuView(context: Context) : FrameLayout(context) {

    private var sameLayer = false
    private var surface: Surface? = null

    /**
     * Null once released; lines sent then are dropped.
     */
    var controller: Controller? = Controller()
        private set

    fun setIsSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    /**
     * The surface a same-layer frame is painted for.
     */
    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    inner class Controller {
        private var direction = DanmuDirection.RIGHT_LEFT
        private val running = ArrayList<ValueAnimator>()
        private var nextRow = 0

        fun setDirection(direction: DanmuDirection) {
            this.direction = direction
        }

        fun addDanmu(factory: DanmuTextFactory) {
            val line = factory.create()
            // With 28 dp rows at a density of 3, a row is 84 px. A 500 px tall view then has 5
            // rows, and lines cycle through offsets 0, 84, 168, 252 and 336.
            val rowHeight = (ROW_HEIGHT_DP * resources.displayMetrics.density).toInt()
            // Before layout the height is 0, so every line falls on a single row at the top.
            val rows = (height / rowHeight).coerceAtLeast(1)
            line.translationY = (nextRow++ % rows * rowHeight).toFloat()
            addView(line, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // Measured at its natural size so that its width is known, before layout, for the
            // start and end points.
            line.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            // Both ends lie just outside the view, so each line enters and leaves fully. The view
            // width is read when the line is added and is not updated later.
            val from = if (direction == DanmuDirection.RIGHT_LEFT) width.toFloat() else -line.measuredWidth.toFloat()
            val to = if (direction == DanmuDirection.RIGHT_LEFT) -line.measuredWidth.toFloat() else width.toFloat()
            val animator = ValueAnimator.ofFloat(from, to).setDuration(DURATION)
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener {
                line.translationX = it.animatedValue as Float
                // In same-layer mode each frame asks for a redraw, so the owner's painting picks
                // up the new position.
                if (sameLayer) invalidate()
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                // Runs on cancel as well as at the natural end, so clear also reaches here.
                override fun onAnimationEnd(animation: Animator) {
                    running.remove(animator)
                    removeView(line)
                }
            })
            running.add(animator)
            animator.start()
        }

        fun start() {
            // In same-layer mode INVISIBLE hides the view but keeps it laid out for
            // Controller.draw.
            visibility = if (sameLayer) View.INVISIBLE else View.VISIBLE
            resume()
        }

        /**
         * Iterates over a copy because an animator's end listener removes it from running.
         */
        fun pause() = running.toList().forEach { it.pause() }

        fun resume() = running.toList().forEach { it.resume() }

        fun clear() {
            running.toList().forEach { it.cancel() }
            running.clear()
            removeAllViews()
        }

        fun release() {
            clear()
            controller = null
        }

        /**
         * Paints the lines now on screen onto [canvas] (same-layer mode).
         */
        fun draw(canvas: Canvas) {
            dispatchDraw(canvas)
        }
    }

    companion object {
        private const val DURATION = 5000L
        private const val ROW_HEIGHT_DP = 28
    }
}
