/*
 * Integer width and height pair with derived emptiness and area, compared by dimensions.
 */
package com.syvonix.lib.applet.utils

open class Size(override val width: Int, override val height: Int) :
    ISize<Int> {
    /**
     * Zero in either dimension makes it empty. Negative values do not.
     */
    val isEmpty: Boolean = (width == 0 || height == 0)
    /**
     * Computed once in Int arithmetic, so very large dimensions wrap around.
     */
    override val area: Int = width * height
    override fun equals(other: kotlin.Any?): Boolean {
        // Any Size or subclass with the same width and height is equal to this one.
        if (other != null && other is Size) {
            return width == other.width && height == other.height
        }
        return false
    }

    override fun hashCode(): kotlin.Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + area
        return result
    }

    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }
}
