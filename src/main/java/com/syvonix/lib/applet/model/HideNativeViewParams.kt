/*
 * Value holder carrying only the string id of a native view.
 */
package com.syvonix.lib.applet.model

data class HideNativeViewParams(
    val nativeViewId: String
)
