/*
 * Shows the user a consent dialog for one applet scope and merges repeated requests for that
 * scope. Each helper adds its callback to a shared companion map under a key made from the app id
 * and scope name. Only the helper that creates the first entry for a key opens an
 * AppletScopeDialog, and that dialog is given the map and the key. Later helpers with the same key
 * only queue their callbacks.
 */
package com.syvonix.lib.applet.modules.applet_scope

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog

/**
 * 弹出一个用户点击授权弹窗
 */
class AppletScopeDialogHelper(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val finAppConfig: FinAppConfig,
    private val appletScopeManager: AppletScopeManager,
    private val scopeBean: AppletScopeBean,
    var requestCallback: AppletScopeRequestCallback?
) {

    companion object {
        /**
         * Shared by every helper instance and created on first use; each value lists the callbacks
         * queued for one key.
         */
        private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback?>> by lazy { mutableMapOf<String, MutableList<AppletScopeRequestCallback?>>() }
    }

    /**
     * For example, app id "a1" with scope "scope.userInfo" gives the key "a1_scope.userInfo".
     */
    private val requestScopeKey = "${finAppInfo.appId}_${scopeBean.scope}"
    private var showMethodInvoked = false

    fun show() {
        // Stops one helper from adding its callback twice or opening a second dialog.
        if (showMethodInvoked) {
            return
        }
        showMethodInvoked = true

        val mutableList = requestScopeMap[requestScopeKey]
        val list = mutableList ?: mutableListOf<AppletScopeRequestCallback?>().also {
            requestScopeMap[requestScopeKey] = it
        }
        list.add(requestCallback)
        // A null callback still counts toward the size, so it can also make a later helper wait.
        if (list.size > 1) {
            //已经显示弹窗了，等待用户点击
            return
        }

        val appletScopeDialog = AppletScopeDialog(
            activity, finAppInfo, finAppConfig, appletScopeManager, requestScopeMap, requestScopeKey, scopeBean
        )
        appletScopeDialog.show()
    }

    fun getScopeString(): String {
        return scopeBean.scope
    }
}
