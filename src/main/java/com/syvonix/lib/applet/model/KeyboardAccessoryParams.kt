/*
 * Accessory settings keyed by string and numeric input ids; style is nullable and hide defaults
 * false.
 */
package com.syvonix.lib.applet.model

data class KeyboardAccessoryParams(
    val id: String,
    val inputId: Long,
    val style: KeyboardAccessoryStyle?,
    val hide: Boolean = false
)
