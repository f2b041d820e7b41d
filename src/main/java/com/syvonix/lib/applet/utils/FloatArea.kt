/*
 * Holds a mutable float height and width in its own fields, overriding the base accessors, and
 * gives area as their product, e.g. 2.5 by 4 gives 10.
 */
package com.syvonix.lib.applet.utils

internal class FloatArea(height: Float, width: Float) : FloatAreaBase(height, width) {
    private var width = width
    private var height = height

    override fun setHeight(height: Float) {
        this.height = height
    }

    override fun setWidth(width: Float) {
        this.width = width
    }

    /**
     * Height comes first, then width.
     */
    fun setSize(height: Float, width: Float) {
        setHeight(height)
        setWidth(width)
    }

    override fun getHeight(): Float {
        return this.height
    }

    override fun getWidth(): Float {
        return this.width
    }

    override fun getArea(): Float {
        return this.width * this.height
    }
}
