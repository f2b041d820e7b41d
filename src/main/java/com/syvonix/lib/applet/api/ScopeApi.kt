/*
 * Serves as a base class for APIs that show a scope dialog on the current applet's home activity
 * and save the scope choices the user makes there. The applet id comes from the applet process's
 * manager or the main client's manager, depending on which process runs this, and it is empty when
 * there is no current applet. checkScope must open the dialog before dismiss is called, since
 * dismiss saves nothing unless that dialog is showing.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "ScopeApi"
    }

    private val appId: String by lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.currentAppletId ?: ""
        } else {
            FinAppClient.appletApiManager.getCurrentAppletId() ?: ""
        }
    }

    val finAppInfo: FinAppInfo? by lazy {
        FinAppEnv.finContext?.finAppInfo
    }

    /**
     * Lazy caches its first value, so if no matching activity exists on first use, this stays null
     * for the life of this instance.
     */
    private val activity: FinAppHomeActivity? by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }

    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(context, appId)
    }

    private var dialog: AppletScopeCustomDialog? = null

    /**
     * Any dialog already open is dismissed before it is replaced, so this instance holds at most
     * one dialog.
     */
    fun checkScope(view: View) {
        activity?.let {
            dialog?.dismiss()
            dialog = AppletScopeCustomDialog(it.appHost, view)
            dialog?.show()
        } ?: FLog.w(TAG, "activity is null")
    }

    fun dismiss(list: List<AppletScopeBean>) {
        if (dialog?.isShowing == true) {
            list.forEach { scope ->
                FLog.i(TAG, "update ${scope.scope}, status: ${scope.status}")
                // Scopes in INTERNAL_SCOPE_LIST are logged but never saved through the scope
                // manager.
                if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(scope.scope)) {
                    scopeManager.updateAppletScope(scope)
                }
            }
            dialog?.dismiss()
        } else {
            FLog.w(TAG, "dismiss when dialog is not showing")
        }
    }

}
