/*
 * Shows and edits the scope settings of one applet, whose id and title arrive as intent extras.
 * onCreate applies theme, status bar and orientation before inflating the layout, then initView
 * builds the scope manager and list adapter, but only when an app id is present. Each onResume
 * reloads the scope list from the manager, rewrites the hint above the list and pushes the list
 * into the adapter. When a row's switch changes, the callback saves the new state through the
 * manager and then tells the status-change handler, if one is returned.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

internal class AppletScopeSettingActivity : SwipeBackActivity() {

    /**
     * Intent extra keys read by the lazy properties below, so callers must use these names when
     * starting the activity.
     */
    companion object {
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_APP_TITLE = "appTitle"
    }

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var adapter: AppletScopeRVAdapter
    /**
     * Assigned in onResume and read by updateHint, so updateHint must only run after a reload.
     */
    private lateinit var scopeList: List<AppletScopeBean>

    /**
     * Read from the launching intent on first access and then cached; null when the extra is
     * absent.
     */
    private val appId: String? by lazy { intent.getStringExtra(EXTRA_APP_ID) }
    private val appTitle: String? by lazy { intent.getStringExtra(EXTRA_APP_TITLE) }

    private fun initView() {
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_setting))
        if (appId != null) {
            scopeManager = AppletScopeManager(this, appId!!)
            // The adapter starts empty and is filled on every onResume.
            adapter = AppletScopeRVAdapter(appId!!, emptyList(), object : AppletScopeCheckCallback {
                override fun onCheckChanged(bean: AppletScopeBean) {
                    // The change is saved before listeners hear of it; a null handler instance
                    // simply skips the notification.
                    scopeManager.updateAppletScope(bean)
                    IScopeStatusChangeHandler.getInstance(this@AppletScopeSettingActivity)
                        ?.onScopeStatusChange(this@AppletScopeSettingActivity, appId!!, bean.scope, bean.status)
                }
            })
            findViewById<RecyclerView>(R.id.rv).adapter = adapter
        }
    }

    private fun updateHint() {
        // Fresh params on every call, so rules and margins from an earlier state never carry over.
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With no scopes, the hint is centred horizontally 140dp from the top; otherwise it sits
        // left-aligned as a header with margins of 16dp left and top and 5dp below.
        if (scopeList.isEmpty()) {
            params.topMargin = DensityUtils.dp2px(this, 140)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            findViewById<TextView>(R.id.tvHint).layoutParams = params
            // A missing title is formatted as an empty string.
            findViewById<TextView>(R.id.tvHint).text =
                getString(R.string.fin_applet_applet_scope_empty, (appTitle ?: ""))
        } else {
            params.apply {
                leftMargin = DensityUtils.dp2px(this@AppletScopeSettingActivity, 16)
                topMargin = DensityUtils.dp2px(this@AppletScopeSettingActivity, 16)
                bottomMargin = DensityUtils.dp2px(this@AppletScopeSettingActivity, 5)
            }
            findViewById<TextView>(R.id.tvHint).layoutParams = params
            findViewById<TextView>(R.id.tvHint).text =
                getString(R.string.fin_applet_applet_scope_not_empty, (appTitle ?: ""))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inside the applet process the config comes from the environment; elsewhere the client
        // config may be null, and a null uiConfig is passed on as is.
        val uiConfig = if (FinAppClient.isFinAppProcess(this)) {
            FinAppEnv.finAppConfig.uiConfig
        } else {
            FinAppClient.finAppConfig?.uiConfig
        }
        ThemeModeUtil.configActivityDarkMode(this, uiConfig)
        initStatusBar()
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume so changes made elsewhere appear when the user comes back.
        scopeList = scopeManager.getAppletScopeList(true)
        updateHint()
        adapter.setList(scopeList)
        // The whole list is replaced, so the entire adapter is refreshed.
        adapter.notifyDataSetChanged()
    }
}
