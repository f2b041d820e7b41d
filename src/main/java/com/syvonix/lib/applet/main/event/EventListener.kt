/*
 * Callback contract receiving an event name, a success flag and optional extra data that defaults
 * to null.
 */
package com.syvonix.lib.applet.main.event

interface EventListener {
    fun onEvent(event: String, ok: Boolean, extra: Map<String, Any?>? = null)
}
