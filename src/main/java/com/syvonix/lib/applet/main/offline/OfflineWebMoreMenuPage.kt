/*
 * Lets a caller toggle the more menu of an offline-web page.
 */
package com.syvonix.lib.applet.main.offline

/** An offline-web page that shows or hides its default more menu ([toggleMoreMenu]). */
interface OfflineWebMoreMenuPage {
    fun toggleMoreMenu()
}
