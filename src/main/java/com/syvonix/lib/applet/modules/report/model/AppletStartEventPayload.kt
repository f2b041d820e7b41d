/*
 * Holds start details: load time, plus an optional description, open type and path.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartEventPayload(
    private val event_desc: String?,
    private val load_time: Long,
    private val open_type: String?,
    private val path: String?,
) : EventPayload()
