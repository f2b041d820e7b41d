/*
 * Holds a mutable integer height and width in its own fields, gives area as their product, and
 * counts as empty when either side is zero.
 */
package com.syvonix.lib.applet.utils

class IntArea(height: Int, width: Int) : AreaBase<Int>(height, width) {
    private var width = width
    private var height = height

    override fun setHeight(height: Int) {
        this.height = height
    }

    override fun setWidth(width: Int) {
        this.width = width
    }

    fun setSize(height: Int, width: Int) {
        setHeight(height)
        setWidth(width)
    }

    override fun getHeight(): Int {
        return this.height
    }

    override fun getWidth(): Int {
        return this.width
    }

    override fun isEmpty(): Boolean {
        return getHeight() == 0 || getWidth() == 0
    }

    /**
     * Plain Int multiplication, so 50000 by 50000 wraps to -1794967296.
     */
    override fun getArea(): Int {
        return this.width * this.height
    }
}
