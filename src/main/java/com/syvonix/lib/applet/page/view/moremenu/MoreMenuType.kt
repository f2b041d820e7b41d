package com.syvonix.lib.applet.page.view.moremenu

/** The kind of a more-menu item; the host's registered items are [COMMON]. */
enum class MoreMenuType {
    COMMON
}
