/*
 * Shows two horizontal rows of menu items in a RelativeLayout, an inner row and a registered row,
 * with a divider between them. Construction runs initViews, which builds on the base class's view,
 * gives each row its own adapter and layout manager, and adds an optional shared item decoration.
 * bindMenuItems then pushes both lists inside context.execute. It shows or hides the rows and the
 * divider depending on which lists are empty, and sets vertical margins through setMenuMargins,
 * which subclasses can override. Subclasses can also change adapter creation, but initViews is
 * final.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.execute
import com.syvonix.lib.applet.rest.model.MenuInfo

open class MoreMenuView(appHost: AppHost) : MoreMenuBaseView(appHost) {

    /**
     * Each row has its own adapter so each keeps its own item list, and both come from
     * createMenuAdapter.
     */
    private val innerMenuItemsAdapter: MoreMenuAdapter by lazy { createMenuAdapter() }
    private val registerMenuItemsAdapter: MoreMenuAdapter by lazy { createMenuAdapter() }

    private lateinit var rvInnerMenuItems: RecyclerView
    private lateinit var dividerRegisterMenuItems: View
    private lateinit var rvRegisterMenuItems: RecyclerView
    /**
     * These are pixel margins: 40dp pads a row that stands alone or is kept for spacing, and 20dp
     * is used otherwise.
     */
    private val dip20: Int by lazy { context.dp2px(20) }
    private val dip40: Int by lazy { context.dp2px(40) }

    /**
     * Uses the app info's menu settings and falls back to the app config's when that is null.
     */
    override fun getMenuInfo(): MenuInfo {
        return appHost.getAppInfo().menuInfo ?: appHost.getAppConfig().menuInfo
    }

    /**
     * The lateinit row and divider fields must be assigned here before bindMenuItems uses them;
     * the lazy adapters are first created inside initViews.
     */
    init {
        initViews()
    }

    override fun bindMenuItems(position: Int, innerMenuItems: List<MoreMenuItem>, registeredMenuItems: List<MoreMenuItem>) {
        context.execute {
            innerMenuItemsAdapter.updateMenus(innerMenuItems)
            registerMenuItemsAdapter.updateMenus(registeredMenuItems)

            // Both casts assume the rows sit directly in a RelativeLayout; setMenuMargins changes
            // these same params objects in place.
            val innerMenuItemsLayoutParams = rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
            val registerMenuItemsLayoutParams = rvRegisterMenuItems.layoutParams as RelativeLayout.LayoutParams

            // If only one list has items, that row is shown with 40dp margins and the other is
            // hidden. If both are empty, the registered row stays INVISIBLE, so it still takes
            // space, with 40dp margins. If both have items, each gets 20dp and the divider is
            // shown.
            if (registeredMenuItems.isEmpty()) {
                dividerRegisterMenuItems.visibility = View.GONE
                if (innerMenuItems.isEmpty()) {
                    rvInnerMenuItems.visibility = View.GONE
                    rvRegisterMenuItems.visibility = View.INVISIBLE
                    setMenuMargins(
                        position,
                        innerMenuItemsLayoutParams, dip20,
                        registerMenuItemsLayoutParams,
                        dip40
                    )
                } else {
                    rvInnerMenuItems.visibility = View.VISIBLE
                    rvRegisterMenuItems.visibility = View.GONE
                    setMenuMargins(
                        position,
                        innerMenuItemsLayoutParams, dip40,
                        registerMenuItemsLayoutParams,
                        dip20
                    )
                }
            } else {
                rvRegisterMenuItems.visibility = View.VISIBLE

                if (innerMenuItems.isEmpty()) {
                    rvInnerMenuItems.visibility = View.GONE
                    dividerRegisterMenuItems.visibility = View.GONE
                    setMenuMargins(
                        position,
                        innerMenuItemsLayoutParams, dip20,
                        registerMenuItemsLayoutParams,
                        dip40
                    )
                } else {
                    rvInnerMenuItems.visibility = View.VISIBLE
                    dividerRegisterMenuItems.visibility = View.VISIBLE
                    setMenuMargins(
                        position,
                        innerMenuItemsLayoutParams, dip20,
                        registerMenuItemsLayoutParams,
                        dip20
                    )
                }
            }
        }
    }

    override fun inflateContent(): View {
        return View.inflate(context, R.layout.fin_applet_more_menu, this)
    }

    final override fun initViews(): View {
        return super.initViews().apply {
            rvInnerMenuItems = findViewById(R.id.rvInnerMenuItems)
            rvInnerMenuItems.layoutManager = LinearLayoutManager(rvInnerMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
            rvInnerMenuItems.adapter = innerMenuItemsAdapter

            dividerRegisterMenuItems = findViewById(R.id.dividerRegisterMenuItems)

            rvRegisterMenuItems = findViewById(R.id.rvRegisterMenuItems)
            rvRegisterMenuItems.layoutManager = LinearLayoutManager(rvRegisterMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
            rvRegisterMenuItems.adapter = registerMenuItemsAdapter

            // The same decoration instance goes to both rows; if it is null, no item spacing is
            // added.
            getItemDecoration()?.let {
                rvInnerMenuItems.addItemDecoration(it)
                rvRegisterMenuItems.addItemDecoration(it)
            }
        }
    }

    /**
     * Sends every click from either row to the base view's onMenuItemClicked.
     */
    protected open fun createMenuAdapter(): MoreMenuAdapter {
        return MoreMenuAdapter(context) { menuItem ->
            onMenuItemClicked(menuItem)
        }
    }

    /**
     * Each row's margin is used for both its top and bottom.
     */
    protected open fun setMenuMargins(position: Int, innerMenuItemsLayoutParams: RelativeLayout.LayoutParams, innerMenuItemsMargin: Int, registerMenuItemsLayoutParams: RelativeLayout.LayoutParams, registerMenuItemsMargin: Int) {
        with(innerMenuItemsLayoutParams) {
            topMargin = innerMenuItemsMargin
            bottomMargin = innerMenuItemsMargin
        }
        with(registerMenuItemsLayoutParams) {
            topMargin = registerMenuItemsMargin
            bottomMargin = registerMenuItemsMargin
        }
    }

    /**
     * Runs the base applyHeight inside the inner row's params scope, then assigns the params back
     * to the row.
     */
    override fun applyHeight(height: Int) {
        (rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams).apply {
            super.applyHeight(height)
            rvInnerMenuItems.layoutParams = this
        }
    }

}
