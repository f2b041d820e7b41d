/*
 * Holds a pair of colour ints for a navigation bar: foreground and background.
 */
package com.syvonix.lib.applet.page.view

data class NavigationBarColor(
    val frontColor: Int,
    val backgroundColor: Int
)
