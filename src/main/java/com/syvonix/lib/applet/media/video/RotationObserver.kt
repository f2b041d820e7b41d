/*
 * It is built on mainHandler, so each change notice runs on that handler's thread. Whatever
 * selfChange is, it just calls the listener's enableIfAutoRotationEnabled.
 */
package com.syvonix.lib.applet.media.video

import android.database.ContentObserver
import com.syvonix.lib.applet.utils.mainHandler

/**
 * Hears the system auto-rotate setting change and lets the listener follow the sensor again when
 * its players want it.
 */
class RotationObserver(private val listener: AutoRotationListener) : ContentObserver(mainHandler) {
    override fun onChange(selfChange: Boolean) {
        listener.enableIfAutoRotationEnabled()
    }
}
