/*
 * Holds height and width as nullable floats, so either may be absent.
 */
package com.syvonix.lib.applet.model

data class KeyboardAccessoryStyle(
    val height: Float?,
    val width: Float?
)
