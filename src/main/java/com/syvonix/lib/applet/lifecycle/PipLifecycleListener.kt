/*
 * Gives picture-in-picture listeners one callback per window change, with the open or close type
 * passed as a string.
 */
package com.syvonix.lib.applet.lifecycle

/**
 * Hears a player's picture-in-picture window: shown or hidden (with how it was opened or closed),
 * and the page popped or pushed while the video stays in the window. Each call does nothing
 * unless overridden.
 */
interface PipLifecycleListener {
    fun onShow(openType: String) {
    }

    fun onHide(closeType: String) {
    }

    fun onPop() {
    }

    fun onPush() {
    }
}
