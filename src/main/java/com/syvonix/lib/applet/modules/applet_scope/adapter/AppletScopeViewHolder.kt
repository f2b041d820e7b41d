/*
 * Holds the description text and switch of one scope row, found once when the holder is created.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R

class AppletScopeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
    val scopeSwitch: Switch = itemView.findViewById(R.id.scopeSwitch)
}
