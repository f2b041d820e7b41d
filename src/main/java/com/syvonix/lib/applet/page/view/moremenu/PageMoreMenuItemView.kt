/*
 * Renders one pager page as a four-column grid of menu items. The page uses an adapter supplied by
 * the owning PageMoreMenu. setData replaces the items shown on it.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dp2px

internal class PageMoreMenuItemView(pageMoreMenu: PageMoreMenu) : FrameLayout(pageMoreMenu.context) {

    private val adapter: MoreMenuAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_more_menu_page_item_view, this)
        val rvMenuItems = findViewById<RecyclerView>(R.id.rvMenuItems).apply {
            layoutManager = GridLayoutManager(context, 4)
            addItemDecoration(
                GridSpacingItemDecoration(
                    4,
                    dp2px(20f),
                    dp2px(12f),
                    dp2px(30.5f)
                )
            )
        }

        // Because the adapter comes from createAdapter, taps on this page are handled by the
        // owning PageMoreMenu.
        adapter = pageMoreMenu.createAdapter()
        rvMenuItems.adapter = adapter
    }

    fun setData(menuItems: List<MoreMenuItem>) {
        // The pager calls this once, right after creating the page, with that page's chunk of at
        // most eight items.
        adapter.updateMenus(menuItems)
    }
}
