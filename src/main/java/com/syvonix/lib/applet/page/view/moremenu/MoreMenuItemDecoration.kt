/*
 * Spaces items in a row: the first item gets an 18dp left inset and every item an 18dp right
 * inset, so neighbours end up 18dp apart.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.modules.ext.dp2px

class MoreMenuItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (outRect == null || view == null || parent == null) {
            return
        }

        val dip18Px = view.context.dp2px(18)

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = dip18Px
        }

        outRect.right = dip18Px
    }

}
