/*
 * Carries a named event from a native view, with its detail map.
 */
package com.syvonix.lib.applet.model

data class NativeViewEvent constructor(
        val eventName: String,
        val nativeViewId: String,
        val detail: Map<String, Any>)
