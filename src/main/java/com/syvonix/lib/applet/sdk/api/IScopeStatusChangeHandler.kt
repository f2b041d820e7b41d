/*
 * Passes scope changes to a host class named in the config; getInstance builds a new instance on
 * every call.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The host's listener for scope changes made on the scope settings screens; its class is named in
 * the config (`setScopeStatusChangeHandler`) and built with its no-argument constructor.
 */
interface IScopeStatusChangeHandler {

    fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): IScopeStatusChangeHandler? {
            // In an applet process the config comes from FinAppEnv and elsewhere from
            // FinAppClient, so a handler is found from either process.
            val config = if (FinAppClient.isFinAppProcess(context)) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
            val className = config?.scopeStatusChangeHandlerClass
            // No config or a blank class name means no handler.
            if (className.isNullOrBlank()) {
                return null
            }
            // Reflective construction. Each call makes a fresh object, so a handler keeps no state
            // between changes, and a bad class name throws.
            return Class.forName(className).newInstance() as IScopeStatusChangeHandler
        }
    }
}
