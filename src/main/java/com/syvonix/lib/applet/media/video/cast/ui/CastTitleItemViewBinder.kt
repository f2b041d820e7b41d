/*
 * Renders CastTitleItem header rows for a MultiType adapter. onCreateViewHolder inflates the title
 * layout and looks up its views once. onBindViewHolder copies the title text and shows or hides
 * the progress view from isLoading.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.drakeet.multitype.ItemViewBinder

class CastTitleItemViewBinder : ItemViewBinder<CastTitleItem, CastTitleItemViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: CastTitleItem) {
        holder.tv_fin_cast_item_title.text = item.title
        // Visibility is set on every bind, both on and off, so a recycled holder never keeps a
        // spinner from an earlier item.
        holder.pb_fin_cast_loading.visibility = if (item.isLoading) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.fin_applet_cast_v_popup_rv_item_title, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_fin_cast_item_title: TextView
        val pb_fin_cast_loading: View

        init {
            tv_fin_cast_item_title = itemView.findViewById<TextView>(R.id.tv_fin_cast_item_title)!!
            pb_fin_cast_loading = itemView.findViewById<View>(R.id.pb_fin_cast_loading)!!
        }
    }
}
