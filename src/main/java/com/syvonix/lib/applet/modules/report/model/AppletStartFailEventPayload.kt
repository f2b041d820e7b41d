/*
 * The failure payload's only field is an optional event description.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartFailEventPayload(
    private val event_desc: String?
) : EventPayload()
