/*
 * handleMenuItemClick forwards ids it does not know only for ON_MINI_PROGRAM items.
 */
package com.syvonix.lib.applet.page.view.moremenu

/**
 * COMMON items are handled natively; ON_MINI_PROGRAM items are handed to the applet's JS
 * (onMenuButtonList with the item's menuId).
 */
enum class MoreMenuType {
    COMMON, ON_MINI_PROGRAM
}
