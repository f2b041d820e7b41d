/*
 * A danmu line with its show time, text and colour string, converted to an Android colour int on
 * demand.
 */
package com.syvonix.lib.applet.model

import android.graphics.Color

/**
 * One danmu line: shown when playback passes [timeInMills] (milliseconds), in [color] (a CSS
 * colour such as "#ff0000"; white when it can't be read).
 */
data class DanmuItem(val timeInMills: Int, val text: String, val color: String) {

    /**
     * Parsed on every read, never cached.
     */
    val colorValue: Int
        get() = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Color.WHITE
        } catch (e: IndexOutOfBoundsException) {
            Color.WHITE
        }
}
