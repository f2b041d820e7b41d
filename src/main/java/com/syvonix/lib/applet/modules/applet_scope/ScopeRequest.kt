/*
 * Collects the scope beans to request, and each addScope returns the same instance so calls can be
 * chained.
 */
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

class ScopeRequest {

    companion object {
        val defaultAlwaysRequestScopeNames = arrayListOf("scope.userInfo", "scope.getPhoneNumber")
    }

    val requestScopeList = arrayListOf<AppletScopeBean>()

    @Deprecated("此属性本来用于针对用户信息权限的弹窗规则,现已废弃;统一使用defaultAlwaysRequestScopeNames属性来控制用户信息权限的弹窗规则,。")
    var alwaysRequest = false

    fun addScope(scopeBean: AppletScopeBean): ScopeRequest {
        requestScopeList.add(scopeBean)
        return this
    }

    fun addScope(scope: String): ScopeRequest {
        // A name for which getBean returns null is dropped without any error.
        AppletScopeBean.getBean(scope)?.let { requestScopeList.add(it) }
        return this
    }

}
