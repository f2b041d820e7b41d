/*
 * Draws a row of round dots, one per page, centred across the view's width, with the dot at
 * pageIndex in the select color and the rest in the unselect color. Dot size, spacing and colors
 * are read from styled attributes once at construction. Callers update the state through
 * setPageCount and setPageIndex, and each setter requests a redraw. The measured height is one dot
 * diameter, and the width is taken from the spec.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

import com.syvonix.lib.applet.R

/**
 * Dot indicator showing the current page of the more menu.
 */
class PageMoreMenuIndicator @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : View(context, attributeSet) {
    /**
     * This initial 30f is replaced in init, where a missing attribute yields 12f.
     */
    private var dotRadius = 30f
    private var dotSpace = 30f
    private var pageIndex = 0
    private var pageCount = 0
    private var selectColor = Color.BLUE
    private var unselectColor = Color.GRAY
    private val selectPaint = Paint()
    private val unselectPaint = Paint()

    init {
        val ta = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.PageMoreMenuIndicator
        )
        dotRadius = ta.getDimension(
            R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_radius,
            12f
        )
        dotSpace = ta.getDimension(
            R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_space,
            30f
        )
        selectColor = ta.getColor(
            R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_select_color,
            Color.BLUE
        )
        unselectColor = ta.getColor(
            R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_unselect_color,
            Color.GRAY
        )
        // The typed array is released once every attribute has been read, so it must not be
        // touched after this.
        ta.recycle()

        // The paints take their colors only here, so later changes to the color fields do not
        // reach drawing.
        selectPaint.color = selectColor
        unselectPaint.color = unselectColor
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        // With zero or one page, no dots are drawn.
        if (pageCount < 2) return
        val diameter = 2 * dotRadius
        // Centres the row: width 300 with 3 pages, radius 12 and space 30 gives (300 - 72 - 60) /
        // 2 = 84, so the dots start at x 84, 138 and 192.
        val startX = (width - pageCount * diameter - (pageCount - 1) * dotSpace) / 2f
        for (i in 0 until pageCount) {
            val x = startX + (diameter + dotSpace) * i
            val y1 = height / 2f - dotRadius
            val y2 = height / 2f + dotRadius
            val x2 = x + diameter
            // If pageIndex is outside 0 until pageCount, no dot is highlighted.
            val paint = if (i == pageIndex) selectPaint else unselectPaint
            // The four-float drawOval overload exists only from API 21, so older versions pass a
            // RectF instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawOval(x, y1, x2, y2, paint)
            } else {
                canvas.drawOval(RectF(x, y1, x2, y2), paint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always one diameter, whatever the spec mode, so radius 12 gives 24 px.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (2 * dotRadius).toInt())
    }

    /**
     * The count is stored without any bounds check.
     */
    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
        invalidate()
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
        invalidate()
    }
}
