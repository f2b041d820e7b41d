/*
 * Turns each CastDeviceItem into a list row for a MultiType adapter. onCreateViewHolder inflates
 * the device layout and looks up its views once. onBindViewHolder then fills in the name, shows
 * the check mark only for the selected item and forwards clicks to the supplied callback.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.drakeet.multitype.ItemViewBinder

class CastDeviceItemViewBinder(private val itemClick: (CastDeviceItem) -> Unit) :
    ItemViewBinder<CastDeviceItem, CastDeviceItemViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: CastDeviceItem) {
        holder.tv_fin_cast_dev_name.text = item.name
        // GONE rather than INVISIBLE, so an unselected row keeps no empty space where the mark
        // would be.
        holder.iv_fin_cast_selected.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        // A new listener is set on every bind and captures the item bound at that time, so a
        // recycled row reports its current item.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Ignore further clicks for 500 ms
                holder.itemView.isClickable = false
                itemClick.invoke(item)
                // Clickability comes back through the view's message queue 500 ms after the
                // callback returns.
                holder.itemView.postDelayed(object : Runnable{
                    override fun run() {
                        holder.itemView.isClickable = true
                    }
                }, 500)
            }
        })
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.fin_applet_cast_v_popup_rv_item_device, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_fin_cast_dev_name: TextView
        val iv_fin_cast_selected: View

        init {
            // The !! makes a layout that lacks either id fail as soon as the holder is created,
            // not later in bind.
            tv_fin_cast_dev_name = itemView.findViewById<TextView>(R.id.tv_fin_cast_dev_name)!!
            iv_fin_cast_selected = itemView.findViewById<View>(R.id.iv_fin_cast_selected)!!
        }
    }
}
