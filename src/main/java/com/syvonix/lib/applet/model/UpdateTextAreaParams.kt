/*
 * Extends the shared update fields with text-area sizing, padding and confirm-bar flags.
 */
package com.syvonix.lib.applet.model

/**
 * Every inherited field keeps its default, because UpdateParams() is called without arguments.
 */
data class UpdateTextAreaParams(
    val autoHeight: Boolean?,
    val defaultValue: String?,
    val disableDefaultPadding: Boolean?,
    val fixed: Boolean?,
    val showConfirmBar: Boolean?
) : UpdateParams()
