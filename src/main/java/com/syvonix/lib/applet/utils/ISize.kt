/*
 * A read-only size contract; implementers supply the area themselves.
 */
package com.syvonix.lib.applet.utils

/**
 * A width and a height, and the area they cover.
 */
interface ISize<T> {
    val width: T
    val height: T
    val area: T
}
