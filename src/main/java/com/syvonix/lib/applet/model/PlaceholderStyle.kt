/*
 * Holds placeholder text styling: font size, weight and colour.
 */
package com.syvonix.lib.applet.model

data class PlaceholderStyle constructor(
        val fontSize: Float,
        val fontWeight: String,
        val color: String)
