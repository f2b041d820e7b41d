/*
 * Base of the more-menu overlay; subclasses supply layout, binding and paging through the open
 * hooks. show makes the overlay visible and loads the applet's registered items. It then passes
 * them, with the built-in items filtered by UI config, to bindMenuItems and buildMenuItemPages. A
 * click hides the menu before running the action through MoreMenuHelper. The page whose path, id
 * and URL the action uses comes from the listener.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem

/**
 * The more menu: a dimmed overlay with a panel of built-in items (forward, share, favorite,
 * feedback, settings, about, restart, debug) and the applet's own menu items. A tap outside the
 * panel or on an item closes it.
 */
abstract class MoreMenuBaseView(val appHost: AppHost) : FrameLayout(appHost.activity) {

    /**
     * Tells the menu which page it was opened on.
     */
    interface MoreMenuListener {
        /**
         * Supplies the page path the forward, share and applet-item actions receive.
         */
        fun getPagePath(): String
        /**
         * Id of the opening page, passed to the forward and applet-item actions.
         */
        fun getPageId(): Int
        /**
         * URL of the opening page, passed to the forward and applet-item actions.
         */
        fun getPageUrl(): String
    }

    /**
     * Null until setMoreMenuListener is called; clicks then pass null page data.
     */
    private var moreMenuListener: MoreMenuListener? = null
    /**
     * Starts from the current configuration and is passed to bindMenuItems on each show.
     */
    private var orientation = resources.configuration.orientation

    /**
     * Cast on every use; the helper calls that need FinAppHomeActivity rely on the host activity
     * being one.
     */
    private val activity: FinAppHomeActivity
        get() = appHost.activity as FinAppHomeActivity

    init {
        // Starts hidden, so only show makes it appear.
        visibility = View.GONE
        setBackgroundColor(0x80000000.toInt())
        // A click on the overlay itself closes the menu.
        setOnClickListener { hide() }
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        moreMenuListener = listener
    }

    fun updateOrientation(orientation: Int) {
        // The next show binds with the stored orientation, and adjustLayout applies it now.
        this.orientation = orientation
        adjustLayout()
    }

    /**
     * Shows the menu at once and fills it when its items are loaded.
     */
    fun show() {
        // Visible before loading, so the panel appears even while a subclass loads items
        // asynchronously.
        visibility = View.VISIBLE
        loadMenuItems { registeredMenuItems ->
            val innerMenuItems = getInnerMenuItems()
            // The orientation is passed as the position argument.
            bindMenuItems(orientation, innerMenuItems, registeredMenuItems)
            // The max index is the last built-in index, -1 when every built-in item is hidden.
            buildMenuItemPages(innerMenuItems.size - 1, innerMenuItems, registeredMenuItems)
        }
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * Default null, which yields no registered items.
     */
    open fun getMenuInfo(): MenuInfo? = null

    /**
     * View.inflate with this as root attaches the layout to the menu and returns the menu itself.
     */
    open fun inflateContent(): View = inflate(context, R.layout.fin_applet_more_menu, this)

    protected open fun inflateView(): View = inflateContent()

    /**
     * Inflates the content and gives its panel the menu's background.
     */
    open fun initViews(): View {
        val view = inflateView()
        // The panel is taken to be the last child, the one the inflation just added.
        val panel = getChildAt(childCount - 1)
        val backgroundResource = getContentBackgroundResource()
        // A non-zero resource takes precedence; 0 falls back to the plain colour.
        if (backgroundResource != 0) {
            panel.setBackgroundResource(backgroundResource)
        } else {
            panel.setBackgroundColor(getContentBackgroundColor())
        }
        return view
    }

    open fun applyHeight(height: Int) {
        val panel = getChildAt(childCount - 1)
        // Reassigning layoutParams makes the view lay out again with the new height.
        panel.layoutParams = panel.layoutParams.apply { this.height = height }
    }

    protected open fun adjustLayout() {
        // The base ignores orientation and always wraps the panel's content.
        applyHeight(LayoutParams.WRAP_CONTENT)
    }

    /**
     * Subclasses may return null for no decoration.
     */
    protected open fun getItemDecoration(): RecyclerView.ItemDecoration? = MoreMenuItemDecoration()

    protected open fun getContentBackgroundColor(): Int = Color.WHITE

    protected open fun getContentBackgroundResource(): Int = 0

    protected open fun findViewCached(id: Int): View? = findViewById(id)

    /**
     * No-op hooks for subclasses that lay out items.
     */
    protected open fun setCancelBackground(scrollY: Int) {}

    open fun bindMenuItems(position: Int, innerMenuItems: List<MoreMenuItem>, registeredMenuItems: List<MoreMenuItem>) {}

    protected open fun buildMenuItemPages(
        menuItemIdMaxIndex: Int, innerMenuItems: List<MoreMenuItem>, registeredMenuItems: List<MoreMenuItem>
    ) {}

    /**
     * The applet's own items come from its menu info.
     */
    protected open fun loadMenuItems(onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit) {
        // Uses the list from getMenuInfo, which is null in the base class.
        loadMenuItemsFrom(getMenuInfo()?.list, onRegisteredMenuItemsLoaded)
    }

    protected fun loadMenuItemsFrom(
        menuInfoItems: List<MenuInfoItem?>?, onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit
    ) {
        // A null list gives no items; entries that are null or have no id are dropped, and a
        // missing name or image becomes an empty string.
        onRegisteredMenuItemsLoaded(menuInfoItems.orEmpty().mapNotNull { item ->
            item?.id?.let {
                MoreMenuItem(it, item.name.orEmpty(), item.image.orEmpty(), -1, item.darkImage, MoreMenuType.ON_MINI_PROGRAM)
            }
        })
    }

    private fun getInnerMenuItems(): List<MoreMenuItem> {
        val uiConfig = appHost.finAppConfig.uiConfig
        // When debug mode is fixed on or forbidden, the debug item is hidden whatever the UI
        // config says.
        val debugModeFixed = appHost.finAppConfig.appletDebugMode.let {
            it == FinAppConfig.AppletDebugMode.appletDebugModeEnable || it == FinAppConfig.AppletDebugMode.appletDebugModeForbidden
        }
        // Order is fixed, and hidden items vanish through listOfNotNull. Forward, feedback,
        // setting, restart and debug show unless their flag is true. Share and favorite show only
        // when their flag is explicitly false. So a null uiConfig gives forward, feedback,
        // setting, about, restart and debug when debug mode is not fixed.
        return listOfNotNull(
            item(ID_FORWARD, R.string.fin_applet_more_menu_forward, uiConfig?.isHideForwardMenu != true),
            item(ID_SHARE, R.string.fin_applet_more_menu_share, uiConfig?.isHideShareAppletMenu == false),
            item(ID_FAVORITE, R.string.fin_applet_more_menu_favorite, uiConfig?.isHideFavoriteMenu == false),
            item(ID_FEEDBACK, R.string.fin_applet_more_menu_feedback, uiConfig?.isHideFeedbackAndComplaints != true),
            item(ID_SETTING, R.string.fin_applet_more_menu_setting, uiConfig?.isHideSettingMenu != true),
            item(ID_ABOUT, R.string.fin_applet_more_menu_about, true),
            item(ID_RESTART, R.string.fin_applet_more_menu_restart, uiConfig?.isHideRefreshMenu != true),
            item(ID_DEBUG, R.string.fin_applet_more_menu_debug, uiConfig?.isHideDebugMenu != true && !debugModeFixed)
        )
    }

    /**
     * A hidden item becomes null so listOfNotNull can drop it.
     */
    private fun item(id: String, title: Int, shown: Boolean) =
        if (shown) MoreMenuItem(id, context.getString(title), MoreMenuType.COMMON) else null

    protected fun onMenuItemClicked(menuItem: MoreMenuItem) = handleMenuItemClick(menuItem)

    protected fun handleMenuItemClick(menuItem: MoreMenuItem) {
        // The menu closes before any action, even one that opens another screen.
        hide()
        val listener = moreMenuListener
        // Null without a listener; share then gets an empty path.
        val pagePath = listener?.getPagePath()
        when (menuItem.id) {
            ID_FORWARD -> MoreMenuHelper.invokeForwardMenuAction(appHost, pagePath, listener?.getPageId(), listener?.getPageUrl())
            ID_SHARE -> MoreMenuHelper.showShareAppletDialog(activity, pagePath.orEmpty())
            ID_FAVORITE -> MoreMenuHelper.requestAppletFavoriteStateChange(activity)
            ID_FEEDBACK -> MoreMenuHelper.goToFeedbackPage(appHost)
            ID_SETTING -> MoreMenuHelper.goToSettingPage(activity, appHost.appId, appHost.finAppInfo.appTitle.orEmpty())
            ID_ABOUT -> MoreMenuHelper.goToAboutPage(activity, appHost.appId)
            ID_RESTART -> MoreMenuHelper.restartApplet(activity)
            // Flips the current debug setting.
            ID_DEBUG -> MoreMenuHelper.setEnableAppletDebug(activity, !MoreMenuHelper.isEnableAppletDebug(activity))
            else -> if (menuItem.type == MoreMenuType.ON_MINI_PROGRAM) {
                MoreMenuHelper.miniProgramTypeMenuItemClick(
                    activity, menuItem.id, pagePath, listener?.getPageId(), listener?.getPageUrl()
                )
            }
        }
    }

    companion object {
        const val ID_FORWARD = "forward"
        const val ID_SHARE = "share"
        const val ID_FAVORITE = "favorite"
        const val ID_FEEDBACK = "feedback"
        const val ID_SETTING = "setting"
        const val ID_ABOUT = "about"
        const val ID_RESTART = "restart"
        const val ID_DEBUG = "debug"

        /**
         * The menu of the style the UI config names: paged, normal, or the default two rows.
         */
        @JvmStatic
        fun create(appHost: AppHost): MoreMenuBaseView {
            // A null uiConfig or any other style gives MoreMenuView.
            return when (appHost.finAppConfig.uiConfig?.moreMenuStyle) {
                FinAppConfig.UIConfig.MORE_MENU_PAGE -> PageMoreMenu(appHost)
                FinAppConfig.UIConfig.MORE_MENU_NORMAL -> NormalMoreMenuView(appHost)
                else -> MoreMenuView(appHost)
            }
        }
    }
}
