package com.syvonix.lib.applet.main.event

/**
 * Immutable event record; data-class equality compares the app id, name and timestamp.
 */
data class AppletEvent(val appId: String, val name: String, val timestamp: Long)
