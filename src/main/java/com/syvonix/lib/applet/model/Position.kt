/*
 * Holds a rectangle's size and top-left offset as mutable doubles.
 */
package com.syvonix.lib.applet.model

data class Position constructor(
    var height: Double,
    var left: Double,
    var top: Double,
    var width: Double
)
