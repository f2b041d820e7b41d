/*
 * Lets the user choose an applet's location permission from three exclusive options: disallow,
 * allow while using, or allow. The applet id comes from the launching intent and selects an
 * AppletScopeManager. initView reads the stored scope list, keeps the location and
 * background-location beans, combines them into one status and marks the matching option. A click
 * on an option updates the marks at once, writes both beans back through updateScopeStatus and
 * notifies IScopeStatusChangeHandler. onCreate applies theme, orientation and status bar setup
 * before inflating the layout. start() is the entry point and puts the id under two extra keys.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.ext.blankToDefault
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * 小程序地理位置权限设置页面
 */
internal class AppletScopeLocationSettingActivity : SwipeBackActivity() {

    /**
     * Null when the intent has no "appId" extra; in that case initView only sets the title and no
     * option is wired.
     */
    private val appId by lazy {
        intent.getStringExtra("appId")
    }

    /**
     * Exactly one check icon is visible. Any status that is neither disallow nor allow-when-using
     * falls to the last branch and shows the background mark.
     */
    private fun checkStatus(status: AppletScopeBean.Status) {
        if (status.isDisallow()) {
            findViewById<ImageView>(R.id.ivDisallow).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAllowUsing).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAllowBackground).visibility = View.GONE
        } else if (status.isAllowWhenUsing()) {
            findViewById<ImageView>(R.id.ivDisallow).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAllowUsing).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivAllowBackground).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ivDisallow).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAllowUsing).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAllowBackground).visibility = View.VISIBLE
        }
    }

    private fun initView() {
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        val title = getString(R.string.fin_applet_scope_location)
        navigationBar.setTitle(title)
        appId?.let {
            // These vars are captured by the click listeners below. They keep the beans found at
            // load time and stay null if the list lacks that scope, in which case
            // updateScopeStatus supplies a bean.
            var locationScopeBean: AppletScopeBean? = null
            var locationBackgroundScopeBean: AppletScopeBean? = null

            val scopeManager = AppletScopeManager(this, it)
            // If the list holds several beans for the same scope, the last one wins.
            scopeManager.getAppletScopeList(false).forEach { bean ->
                if (bean.isLocationScope()) {
                    locationScopeBean = bean
                } else if (bean.isLocationBackgroundScope()) {
                    locationBackgroundScopeBean = bean
                }
            }
            // The two beans are reduced to a single status that sets only the initial marks.
            val status = AppletScopeBean.combineLocationScopeStatus(
                locationScopeBean,
                locationBackgroundScopeBean
            )
            checkStatus(status)
            findViewById<TextView>(R.id.tvAllowUsing).text =
                getString(R.string.fin_applet_scope_location_allow_using).blankToDefault()
            findViewById<TextView>(R.id.tvAllow).text =
                getString(R.string.fin_applet_scope_location_allow).blankToDefault()

            // Each listener updates the icons first and then persists the choice with the beans
            // captured above.
            findViewById<LinearLayout>(R.id.llDisallow).setOnClickListener {
                val scopeStatus = AppletScopeBean.Status.DISALLOW
                checkStatus(scopeStatus)
                updateScopeStatus(scopeManager, scopeStatus,
                    locationScopeBean, locationBackgroundScopeBean)
            }
            findViewById<LinearLayout>(R.id.llAllowUsing).setOnClickListener {
                val scopeStatus = AppletScopeBean.Status.ALLOW_WHEN_USING
                checkStatus(scopeStatus)
                updateScopeStatus(scopeManager, scopeStatus,
                    locationScopeBean, locationBackgroundScopeBean)
            }
            findViewById<LinearLayout>(R.id.llAllow).setOnClickListener {
                val scopeStatus = AppletScopeBean.Status.ALLOW
                checkStatus(scopeStatus)
                updateScopeStatus(scopeManager, scopeStatus,
                    locationScopeBean, locationBackgroundScopeBean)
            }
        }
    }

    /**
     * Writes the chosen option to both beans. When status passes isAtLeastAllowWhenUsing(), the
     * foreground bean is stored as ALLOW and the background bean gets the chosen status itself.
     * Otherwise both beans get the chosen status.
     */
    private fun updateScopeStatus(
        scopeManager: AppletScopeManager,
        status: AppletScopeBean.Status,
        locationScopeBean: AppletScopeBean?,
        locationBackgroundScopeBean: AppletScopeBean?
    ) {
        // A missing bean is replaced by the one getBean returns for that scope name; the !! throws
        // if getBean returns null.
        val destLocationScopeBean = locationScopeBean ?: AppletScopeBean.getBean("scope.userLocation")!!
        val destLocationBackgroundScopeBean = locationBackgroundScopeBean ?: AppletScopeBean.getBean("scope.userLocationBackground")!!

        if (status.isAtLeastAllowWhenUsing()) {
            destLocationScopeBean.status = AppletScopeBean.Status.ALLOW
        } else {
            destLocationScopeBean.status = status
        }

        // The foreground bean is persisted before the background bean.
        scopeManager.updateAppletScope(destLocationScopeBean)
        destLocationBackgroundScopeBean.status = status
        scopeManager.updateAppletScope(destLocationBackgroundScopeBean)
        // The handler receives the foreground scope name with the chosen status, not the value
        // stored on that bean. appId is non-null here because these listeners are registered only
        // inside appId?.let.
        IScopeStatusChangeHandler.getInstance(this)?.onScopeStatusChange(this,
            appId!!, destLocationScopeBean.scope, status)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The config source depends on the process: FinAppEnv inside the applet process,
        // FinAppClient otherwise. A null config passes a null uiConfig on.
        val finAppConfig = if (FinAppClient.isFinAppProcess(this)) {
            FinAppEnv.finAppConfig
        } else {
            FinAppClient.finAppConfig
        }
        ThemeModeUtil.configActivityDarkMode(this, finAppConfig?.uiConfig)
        OrientationUtil.configOrientation(this@AppletScopeLocationSettingActivity)
        initStatusBar()

        setContentView(R.layout.fin_applet_activity_applet_scope_location_setting)
        initView()
    }

    companion object {

        /**
         * The same id is put under both "appId", which this activity reads, and "fin_app_id".
         */
        fun start(context: Context, appId: String) {
            val intent = Intent(context, AppletScopeLocationSettingActivity::class.java)
            intent.putExtra("appId", appId)
                .putExtra("fin_app_id", appId)
            context.startActivity(intent)
        }
    }
}
