/*
 * Abstract base for the settings used when showing an input field, covering text, placeholder,
 * focus, keyboard, selection and style. Subclasses pass every value, or they call the no-argument
 * constructor, which fills all of them with placeholder values.
 */
package com.syvonix.lib.applet.model

/**
 * cursor, selectionStart and selectionEnd are nullable, and they default to -1 when omitted.
 */
abstract class ShowParams(
    val adjustPosition: Boolean,
    val confirmHold: Boolean,
    val confirmType: String,
    val cursor: Int? = -1,
    val data: String,
    val defaultValue: String,
    val disabled: Boolean,
    val focus: Boolean,
    val holdKeyboard: Boolean,
    val inputId: Long?,
    val maxLength: Int,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val selectionEnd: Int? = -1,
    val selectionStart: Int? = -1,
    val style: Style
) {

    // Placeholder values (-1 / empty) for subclasses that carry only their own fields
    constructor() : this(
        false,
        false,
        "",
        -1,
        "",
        "",
        false,
        false,
        false,
        -1L,
        -1,
        "",
        PlaceholderStyle(-1f, "", ""),
        -1,
        -1,
        Style(-1f, -1f, -1f, -1f, "", -1f, "", "", "", -1f, "")
    )

}
