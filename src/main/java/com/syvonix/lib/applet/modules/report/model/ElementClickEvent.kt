/*
 * Specializes the generic Event for element clicks by fixing its type and display name and
 * forwarding every other field. custom_data is not passed, so it always takes the base default of
 * null.
 */
package com.syvonix.lib.applet.modules.report.model

data class ElementClickEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload
) : Event<EventPayload>(
    "element_click",
    "小程序元素点击",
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
