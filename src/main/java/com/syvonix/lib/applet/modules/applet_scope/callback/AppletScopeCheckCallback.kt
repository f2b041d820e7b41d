/*
 * Receives a scope bean whose status a switch row has just changed.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

interface AppletScopeCheckCallback {
    fun onCheckChanged(bean: AppletScopeBean)
}
