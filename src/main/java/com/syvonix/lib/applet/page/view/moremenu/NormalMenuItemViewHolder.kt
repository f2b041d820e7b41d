/*
 * Row holder for the normal menu style. It uses the normal icon background selectors and, through
 * the icon hooks, puts a flat colour behind a hidden icon and a transparent background once an
 * icon is shown or loaded.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import com.syvonix.lib.applet.R

class NormalMenuItemViewHolder(itemView: View, onMenuItemClicked: (menuItem: MoreMenuItem) -> Unit) : MenuItemViewHolder(itemView, onMenuItemClicked) {


    override fun getIconBackgroundRes(enabled: Boolean): Int {
        return if (enabled) {
            R.drawable.fin_applet_selector_normal_more_menu_item_icon_bg
        } else {
            R.drawable.fin_applet_selector_normal_more_menu_item_icon_bg_disable
        }
    }

    override fun onIconHidden() {
        super.onIconHidden()
        iconLayout.setBackgroundResource(R.color.color_e6ecf6)
    }

    override fun onIconShown() {
        super.onIconShown()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconLoaded() {
        super.onIconLoaded()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }
}
