/*
 * Collects optional update fields for an input element, such as cursor, selection range,
 * placeholder, style and value.
 */
package com.syvonix.lib.applet.model

/**
 * The class is open so the input and text-area variants can extend it; inputId, maxLength and both
 * selection bounds default to -1, and disabled and focus default to false.
 */
open class UpdateParams(
    val adjustPosition: Boolean? = null,
    val confirmHold: Boolean? = null,
    val confirmType: String? = null,
    val cursor: Int? = null,
    val data: String? = null,
    val disabled: Boolean? = false,
    val focus: Boolean? = false,
    val holdKeyboard: Boolean? = null,
    val inputId: Long = -1,
    val maxLength: Int? = -1,
    val placeholder: String? = null,
    val placeholderStyle: PlaceholderStyle? = null,
    val selectionEnd: Int? = -1,
    val selectionStart: Int? = -1,
    val style: Style? = null,
    val value: String? = null
)
