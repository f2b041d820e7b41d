/*
 * Models the applet start-failure event: a fixed type code and label, plus the shared event fields
 * and a failure payload.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The payload property is narrowed to the failure payload, while the supertype stays
 * Event<EventPayload>.
 */
data class AppletStartFailEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AppletStartFailEventPayload
) : Event<EventPayload>(
    "start_fail",
    "启动失败",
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
