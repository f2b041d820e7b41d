/*
 * Feeds a list of MoreMenuItem entries into a RecyclerView and picks the view holder class from
 * one layout resource shared by every row. updateMenus replaces the whole list, and each holder
 * gets the click callback passed to the constructor.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R

class MoreMenuAdapter(
        private val context: Context,
        private val onMenuItemClicked: (MoreMenuItem) -> Unit) : RecyclerView.Adapter<MenuItemViewHolder>() {

    private val menus by lazy { mutableListOf<MoreMenuItem>() }

    /**
     * Only holders created after a change use the new layout, because onCreateViewHolder reads it
     * at creation time.
     */
    private var layoutRes: Int = R.layout.fin_applet_item_more_menu

    fun setLayoutRes(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    override fun getItemCount(): Int {
        return menus.size
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        holder.bind(menus[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        // Only the normal layout gets a NormalMenuItemViewHolder; the default layout and any other
        // layout get a plain MenuItemViewHolder.
        return when (layoutRes) {
            R.layout.fin_applet_item_more_menu -> {
                val itemView = LayoutInflater.from(context).inflate(layoutRes, null)
                MenuItemViewHolder(itemView, onMenuItemClicked)
            }
            R.layout.fin_applet_item_more_menu_normal -> {
                val itemView = LayoutInflater.from(context).inflate(layoutRes, null)
                NormalMenuItemViewHolder(itemView, onMenuItemClicked)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(layoutRes, null)
                MenuItemViewHolder(itemView, onMenuItemClicked)
            }
        }

    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * reach it, then redraws every row.
     */
    fun updateMenus(menus: List<MoreMenuItem>) {
        val list = this.menus
        list.clear()
        list.addAll(menus)
        notifyDataSetChanged()
    }

}
