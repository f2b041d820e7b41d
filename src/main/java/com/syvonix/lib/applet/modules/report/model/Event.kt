/*
 * Describes one reported applet event whose payload type varies by event kind. The fields are open
 * so data-class subclasses can override them, while from and userId sit outside the constructor
 * and must be set after construction.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

open class Event<Payload>(
    open val event_type: String,
    open val event_name: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    @Transient open val api_url: String,
    open val payload: Payload,
    open val custom_data: JsonObject? = null
) {

    var from: Int = 0

    @SerializedName("user_id")
    var userId: String? = null

    override fun toString(): String {
        return "Event(event_type='$event_type', event_name='$event_name', timestamp=$timestamp, applet_id='$applet_id', applet_ver='$applet_ver', applet_sequence=$applet_sequence, is_gray=$is_gray, basic_pack_version='$basic_pack_version', organ_id='$organ_id', api_url='$api_url', payload=$payload, custom_data=$custom_data, from='$from', userId='$userId')"
    }
}
