/*
 * A single-method interface, so Kotlin callers can pass a lambda.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * The answer of the scope dialog to one waiting request.
 */
fun interface AppletScopeRequestCallback {
    fun onResult(isAllow: Boolean)
}
