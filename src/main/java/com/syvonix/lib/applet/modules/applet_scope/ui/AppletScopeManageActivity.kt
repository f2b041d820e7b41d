/*
 * Lists the applets that have stored scope answers. Tapping one opens its scope settings screen
 * with its id and shown title.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Privacy management: the applets that hold remembered scopes; each opens its scope settings.
 */
internal class AppletScopeManageActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        setContentView(R.layout.fin_applet_activity_applet_scope_manage)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_setting))
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so changes made in a settings screen show when the
        // user returns.
        val appIds = AppletScopeManager.getScopedAppIds(this)
        // Falls back to the id when no applet info is found, so every row has a label.
        val titles = appIds.map { FinAppClient.appletApiManager.getAppletInfo(it)?.appTitle ?: it }
        val listView = findViewById<ListView>(R.id.lvApplets)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        // appIds and titles are built in the same order, so the tapped position selects the
        // matching id and title.
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(createIntent(AppletScopeSettingActivity::class.java,
                AppletScopeSettingActivity.EXTRA_APP_ID to appIds[position],
                AppletScopeSettingActivity.EXTRA_APP_TITLE to titles[position]))
        }
    }
}
