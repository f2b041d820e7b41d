/*
 * Models the applet-start report event: it fixes the base event's type code and label, and passes
 * every other shared field and a start-specific payload to Event.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AppletStartEventPayload
) : Event<EventPayload>(
    "applet_start",
    "小程序启动",
    timestamp,
    applet_id,
    applet_ver,
    applet_sequence,
    is_gray,
    basic_pack_version,
    organ_id,
    api_url,
    payload
)
