/*
 * Draws a horizontal row of rounded bars, with the first progress bars white and the rest dark
 * gray. setMax resizes the list of rectangles and requests layout. onMeasure splits the measured
 * width among the bars with fixed gaps, and setProgress only invalidates to recolor. Nothing is
 * drawn while max is 0.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

internal class Indicator : View {

    private val activePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val inactivePaint = Paint().apply {
        color = Color.DKGRAY
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val density = context.resources.displayMetrics.density

    /**
     * Bars are 4 dp tall with 2 dp gaps, and the corner radius equals the gap.
     */
    private var itemHeight = 4 * density

    private var itemSpacing = 2 * density

    private var itemWidth = 0f

    private var radius = itemSpacing

    private var max = 0

    private var progress = 0

    private val rects = ArrayList<RectF>()

    private val shouldDraw: Boolean get() = max > 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        if (!shouldDraw) return
        // A progress at or above max colors every bar white.
        rects.forEachIndexed { index, rect ->
            canvas.drawRoundRect(
                rect,
                radius, radius,
                if (index < progress) activePaint else inactivePaint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example at density 2: width 100 px and max 5 give spacing 4, space 84 and itemWidth
        // 16.8, so bar 2 spans 41.6 to 58.4.
        var space = (measuredWidth - itemSpacing * (max - 1)).toFloat()
        itemWidth = space / max
        rects.forEachIndexed { index, rect ->
            val start = index * (itemWidth + itemSpacing)
            val top = 0f
            val right = start + itemWidth
            val bottom = top + itemHeight
            rect.set(
                start,
                top,
                right,
                bottom
            )
        }
    }

    fun setMax(newMax: Int) {
        if (max == newMax) return
        // Since rects always holds max entries, shrinking drops the surplus from the front and
        // growing appends. onMeasure then repositions every rect, so which ones go does not
        // matter.
        if (max > newMax) {
            repeat((rects.size - newMax)) {
                rects.removeAt(0) // 删除头部
            }
        } else {
            repeat((newMax - max)) {
                rects.add(RectF()) // 添加尾部
            }
        }
        max = newMax
        requestLayout()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }
}
