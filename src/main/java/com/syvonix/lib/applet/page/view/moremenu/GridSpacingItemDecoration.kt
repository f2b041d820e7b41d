/*
 * Gives every grid cell equal horizontal insets. Each column gets the same share of the outer
 * edges and inner gaps, with the left inset shrinking and the right inset growing from column to
 * column. Only the first row has no top gap.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps in a grid of spanCount columns: horizontalSpacing between columns, verticalSpacing
 * between rows and edgeSpacing at the left and right edges.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val edgeSpacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Column from adapter position; assumes items fill the grid row by row.
        val column = position % spanCount
        // Each column's share of the total edges and gaps, so every cell keeps the same width.
        val total = 2 * edgeSpacing + (spanCount - 1) * horizontalSpacing
        // Integer division; a total that does not divide evenly loses the remainder.
        val perItem = total / spanCount
        // Example: spanCount 3, edge 16, gap 8 give total 48 and perItem 16; columns get left 16,
        // 8 and 0 and right 0, 8 and 16, so neighbours sum to 8.
        outRect.left = edgeSpacing + column * (horizontalSpacing - perItem)
        outRect.right = perItem - outRect.left
        // Positions below spanCount are the first row and keep a top of 0.
        if (position >= spanCount) {
            outRect.top = verticalSpacing
        }
    }
}
