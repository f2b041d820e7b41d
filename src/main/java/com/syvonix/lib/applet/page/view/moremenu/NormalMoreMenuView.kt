/*
 * Normal-style MoreMenuView that supplies its own content layout, item layout and background,
 * caches child-view lookups by id, and turns several layout hooks into no-ops.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost

class NormalMoreMenuView(appHost: AppHost) : MoreMenuView(appHost) {
    override fun inflateContent(): View {
        // Passing this as root attaches the inflated layout to this view, and the returned view is
        // this view itself.
        return View.inflate(context, R.layout.fin_applet_more_menu_normal, this)
    }

    override fun createMenuAdapter(): MoreMenuAdapter {
        // Keeps the base adapter setup but makes its rows inflate the normal item layout.
        return super.createMenuAdapter().apply {
            setLayoutRes(R.layout.fin_applet_item_more_menu_normal)
        }
    }

    override fun getContentBackgroundColor(): Int {
        return ContextCompat.getColor(context, R.color.fin_color_bg_normal_more_menu_auto)
    }

    override fun getContentBackgroundResource(): Int {
        return R.drawable.fin_applet_shape_normal_more_menu

    }

    private var mCachedViews: HashMap<Int, View>? = null

    /**
     * The map is created on the first call. A miss falls back to findViewById and stores the
     * result, so later calls for the same id skip the tree search.
     */
    override fun findViewCached(id: Int): View? {
        if (mCachedViews == null) {
            mCachedViews = HashMap()
        }
        return mCachedViews.let {
            it?.getOrElse(
                    id
                ) {
                    findViewById<View>(id).also { v ->
                        it?.put(id, v)
                    }
                }
        }
    }

    /**
     * Left empty, so this call does nothing for this variant.
     */
    override fun adjustLayout() {
    }

    /**
     * No item decoration is added between menu rows.
     */
    override fun getItemDecoration(): RecyclerView.ItemDecoration? {
        return null
    }

    /**
     * Empty, so scrolling changes no cancel background here.
     */
    override fun setCancelBackground(scrollY: Int) {
    }

    override fun setMenuMargins(
        screenWidth: Int,
        innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        rvWidth: Int,
        registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        bottomMargin: Int
    ) {
    }


}
