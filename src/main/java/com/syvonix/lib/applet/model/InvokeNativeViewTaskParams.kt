/*
 * Immutable parameters pairing a type, event name and native view id with a map payload.
 */
package com.syvonix.lib.applet.model

data class InvokeNativeViewTaskParams(
    val type: String,
    val eventName: String,
    val nativeViewId: String,
    val data: Map<String, Any>
)
