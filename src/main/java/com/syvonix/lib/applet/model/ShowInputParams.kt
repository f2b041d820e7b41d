/*
 * Extends ShowParams with a password flag and an input type string.
 */
package com.syvonix.lib.applet.model

data class ShowInputParams constructor(
    val password: Boolean,
    val type: String
): ShowParams()
