/*
 * Text-area flags; every inherited ShowParams field keeps the no-argument placeholder values.
 */
package com.syvonix.lib.applet.model

data class ShowTextAreaParams(
    val autoHeight: Boolean,
    val disableDefaultPadding: Boolean,
    val fixed: Boolean,
    val showConfirmBar: Boolean
): ShowParams()
