/*
 * A base for numeric height-and-width holders. Subclasses store the sides and compute the area,
 * and isEmpty compares both sides as Double, so Int and Float sides are judged alike.
 */
package com.syvonix.lib.applet.utils

/** A changeable height and width of [FloatArea] and [IntArea], taken height first. */
abstract class AreaBase<T : Number>(height: T, width: T) {
    abstract fun getHeight(): T
    abstract fun getWidth(): T
    abstract fun setHeight(height: T)
    abstract fun setWidth(width: T)
    abstract fun getArea(): T

    /** True when either side is 0. */
    open fun isEmpty() = getHeight().toDouble() == 0.0 || getWidth().toDouble() == 0.0
}

internal typealias FloatAreaBase = AreaBase<Float>
