/*
 * Binds scope beans to RecyclerView rows, one switch per scope. Toggling a switch sets the bean's
 * status to allow or deny and passes the changed bean to the check callback. Location rows disable
 * their switch and open this applet's location settings screen when tapped. setList only swaps the
 * data, so callers must notify the adapter themselves.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.LayoutInflater

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity

/**
 * One row per scope with a switch; the location row has three answers, so it opens the location
 * setting screen instead.
 */
internal class AppletScopeRVAdapter(
    private val appId: String,
    private var list: List<AppletScopeBean>,
    private val checkCallback: AppletScopeCheckCallback
) : RecyclerView.Adapter<AppletScopeViewHolder>() {

    fun setList(list: List<AppletScopeBean>) {
        this.list = list
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppletScopeViewHolder =
        AppletScopeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fin_applet_item_applet_scope, parent, false)
        )

    override fun onBindViewHolder(holder: AppletScopeViewHolder, position: Int) {
        val bean = list[position]
        val context = holder.itemView.context
        holder.tvDesc.text = bean.getScopeName(context)
        // The old listener is cleared before isChecked is set, so binding a recycled row cannot
        // fire the previous bean's listener with a change the user never made.
        holder.scopeSwitch.setOnCheckedChangeListener(null)
        // The switch shows on for any status of at least allow-while-using, so a location answer
        // of while-using or always both show as on.
        holder.scopeSwitch.isChecked = bean.status.isAtLeastAllowWhenUsing()
        if (bean.isLocationScope() || bean.isLocationBackgroundScope()) {
            holder.scopeSwitch.isEnabled = false
            holder.itemView.setOnClickListener {
                AppletScopeLocationSettingActivity.start(context, appId)
            }
        } else {
            holder.scopeSwitch.isEnabled = true
            // Clears a click listener that a recycled location row may have left on this view.
            holder.itemView.setOnClickListener(null)
            holder.scopeSwitch.setOnCheckedChangeListener { _, isChecked ->
                bean.status = if (isChecked) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                checkCallback.onCheckChanged(bean)
            }
        }
    }
}
