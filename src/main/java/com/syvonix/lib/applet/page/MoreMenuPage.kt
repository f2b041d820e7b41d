/*
 * Page implements this; its more button toggles the menu when no capsule handler takes the click.
 */
package com.syvonix.lib.applet.page

/** A page that shows or hides its default more menu ([toggleMoreMenu]). */
interface MoreMenuPage {
    fun toggleMoreMenu()
}
