/*
 * Shows an alert for one scope that cannot be cancelled, titled with the applet title and the
 * scope description. Either button stores the answer through the scope manager. It then completes
 * every callback queued in the shared map under the request key.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback

/**
 * Asks the user for one scope of one applet. The answer is stored, then handed to every request
 * waiting under [requestScopeKey], and the queue is cleared.
 */
internal class AppletScopeDialog(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val finAppConfig: FinAppConfig,
    private val appletScopeManager: AppletScopeManager,
    private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback?>>,
    private val requestScopeKey: String,
    private val scopeBean: AppletScopeBean
) {

    /**
     * The answer is stored before the callbacks run, so a callback that reads the scope's status
     * already sees the new answer.
     */
    private fun answer(isAllow: Boolean) {
        scopeBean.status = if (isAllow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
        appletScopeManager.updateAppletScope(scopeBean)
        // remove both takes the queue and clears it, so a second answer for the same key finds
        // nothing and calls no one twice. Null entries in the queue are skipped.
        requestScopeMap.remove(requestScopeKey)?.forEach { it?.onResult(isAllow) }
    }

    fun show() {
        // Because the dialog cannot be cancelled, the user must choose allow or deny, and waiting
        // callbacks are always completed by one of the buttons.
        AlertDialog.Builder(activity)
            .setTitle("${finAppInfo.appTitle.orEmpty()} ${scopeBean.getDesc(activity).orEmpty()}")
            .setMessage(scopeBean.getDetailDesc(activity, null, true))
            .setCancelable(false)
            .setPositiveButton(R.string.fin_applet_scope_dialog_allow) { _, _ -> answer(true) }
            .setNegativeButton(R.string.fin_applet_scope_dialog_disallow) { _, _ -> answer(false) }
            .show()
    }
}
