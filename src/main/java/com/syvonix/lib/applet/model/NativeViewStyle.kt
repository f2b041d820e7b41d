/*
 * Holds a native view's optional size and offset; any may be null.
 */
package com.syvonix.lib.applet.model

data class NativeViewStyle constructor(
        val width: Float?,
        val height: Float?,
        val left: Float?,
        val top: Float?)
