/*
 * Describes a native view to show: ids, type, optional params and style, plus two mode flags that
 * default to false.
 */
package com.syvonix.lib.applet.model

data class ShowNativeViewParams constructor(
    val id: String,
    val type: String,
    val params: Map<String, Any>?,
    val nativeViewId: String,
    val style: NativeViewStyle?,
    var isSameLayer: Boolean = false,
    var isPipMode: Boolean = false
)
