/*
 * Shows the more-menu as swipeable pages of up to eight items, with an indicator that follows the
 * selected page. loadMenuItems reads the host's menu configuration and passes on its non-builtin
 * entries. buildMenuItemPages puts the known items in configuration order and splits them into
 * pages. It then publishes the pages through AsyncExecutor. That one block replaces the shared
 * page list, sets the indicator count, notifies the pager and returns it to the first page. The
 * pager adapter reads that list for every page it builds.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.AsyncExecutor
import com.syvonix.lib.applet.modules.ext.nonNullString
import com.syvonix.lib.applet.rest.model.MenuInfo

internal class PageMoreMenu(appHost: AppHost) : MoreMenuBaseView(appHost) {

    companion object {
        /**
         * Eight items fill two rows of the four-column grid used by PageMoreMenuItemView.
         */
        private const val MAX_ITEMS_PER_PAGE = 8
    }

    /**
     * The list is created on first access; until the first build publishes pages, it is empty and
     * the pager shows no pages.
     */
    private val moreMenuItemsLazy = lazy(ItemsListFactory)
    private val moreMenuItemsList: ArrayList<ArrayList<MoreMenuItem>> by moreMenuItemsLazy

    private lateinit var vpMenus: ViewPager
    private lateinit var indicator: PageMoreMenuIndicator

    init {
        initViews()
    }

    /**
     * Each page view calls this, so every page gets its own adapter, and taps on any page reach
     * handleMenuItemClick.
     */
    fun createAdapter(): MoreMenuAdapter {
        return MoreMenuAdapter(context) { menuItem -> handleMenuItemClick(menuItem) }
    }

    override fun getMenuInfo(): MenuInfo? = appHost.getAppInfo().menuInfoV2

    override fun loadMenuItems(onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit) {
        // With no configuration, the callback still runs with an empty list, so the caller always
        // gets a result.
        val menuInfo = getMenuInfo() ?: run {
            onRegisteredMenuItemsLoaded.invoke(emptyList())
            return
        }
        // Only entries with isBuiltin explicitly false pass; null entries and entries with null or
        // true isBuiltin are dropped, and a null list stays null.
        val menuInfoItems = menuInfo.list?.filter { it?.isBuiltin == false }
        loadMenuItemsFrom(menuInfoItems, onRegisteredMenuItemsLoaded)
    }

    override fun inflateView(): View {
        return inflate(context, R.layout.fin_applet_more_menu_page, this)
    }

    override fun initViews(): View {
        val bg = super.initViews()
        vpMenus = bg.findViewById(R.id.vpMenus)
        vpMenus.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeps the indicator in step with the page the user swiped to.
                indicator.setPageIndex(position)
            }
        })
        vpMenus.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return moreMenuItemsList.size
            }

            override fun isViewFromObject(view: View, any: Any): Boolean {
                return view === any
            }

            override fun instantiateItem(viewGroup: ViewGroup, index: Int): Any {
                // The page view itself is the key object, which isViewFromObject matches by
                // identity.
                val itemView = PageMoreMenuItemView(this@PageMoreMenu)
                val menuItems = moreMenuItemsList[index]
                itemView.setData(menuItems)
                viewGroup?.addView(itemView)
                return itemView
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container?.removeView(`object` as View)
            }

            override fun getItemPosition(`object`: Any): Int {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, so new page contents show even when the page count stays
                // the same.
                return POSITION_NONE
            }
        }
        indicator = bg.findViewById(R.id.indicator)
        return bg
    }

    override fun buildMenuItemPages(
        menuItemIdMaxIndex: Int,
        innerMenuItems: List<MoreMenuItem>,
        registeredMenuItems: List<MoreMenuItem>
    ) {
        // With no configuration or an empty one, nothing is rebuilt, and the current pages stay.
        val menuInfo = getMenuInfo() ?: return
        val items = menuInfo.list?.apply {
            if (this.isEmpty()) {
                return
            }
        } ?: return

        // 按菜单配置的顺序取出匹配的菜单项，并用配置覆盖标题和图标
        val mergedItems = ArrayList<MoreMenuItem>()
        // The pool holds inner items first, then registered ones; if both are empty, the current
        // pages stay.
        val moreMenuItems = ArrayList<MoreMenuItem>().also { moreMenuItems ->
            moreMenuItems.addAll(innerMenuItems)
            moreMenuItems.addAll(registeredMenuItems)
        }.apply { if (this.isEmpty()) return }

        // Null entries are skipped; items whose id is not in the configuration are left off every
        // page.
        items.forEach { menuInfoItem ->
            menuInfoItem ?: return@forEach
            val allMenuItemsIterator = moreMenuItems.iterator()
            while (allMenuItemsIterator.hasNext()) {
                val registeredMenuItem = allMenuItemsIterator.next()
                if (registeredMenuItem.id == menuInfoItem.id) {
                    registeredMenuItem.title = menuInfoItem.name.nonNullString()
                    registeredMenuItem.image = menuInfoItem.image.nonNullString()
                    registeredMenuItem.darkImage = menuInfoItem.darkImage.nonNullString()
                    mergedItems.add(registeredMenuItem)
                    // Removing the match means a repeated id in the configuration cannot place the
                    // same item twice.
                    allMenuItemsIterator.remove()
                    break
                }
            }
        }
        // If no item matched, the pages already shown are kept.
        if (mergedItems.isEmpty()) {
            return
        }
        val pages = ArrayList<ArrayList<MoreMenuItem>>()
        val buffer = ArrayList<MoreMenuItem>()
        val maxCountPerPage = MAX_ITEMS_PER_PAGE
        val size = mergedItems.size

        fun flushPage() {
            pages.add(ArrayList(buffer))
            buffer.clear()
        }

        // A page is flushed at every eighth item and at the last one, e.g. 19 items give pages of
        // 8, 8 and 3; with exactly 16 items, index 15 hits the first branch only, so no empty page
        // is added.
        mergedItems.forEachIndexed { index, item ->
            buffer.add(item)
            val countIndex = index + 1
            when {
                (countIndex % maxCountPerPage == 0 && index > 0) -> {
                    flushPage()
                }
                index == size - 1 -> {
                    flushPage()
                }
            }
        }
        // The pager's list changes only here, right before it is told, so no layout sees a count
        // it was not told of.
        AsyncExecutor.execute(context) {
            moreMenuItemsList.clear()
            moreMenuItemsList.addAll(pages)
            indicator.setPageCount(moreMenuItemsList.size)
            vpMenus.adapter!!.notifyDataSetChanged()
            // Going back to page 0 avoids keeping an index beyond a smaller new page count.
            vpMenus.setCurrentItem(0)
        }
    }

}
