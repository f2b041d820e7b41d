/*
 * Report settings mapped by Gson from the named JSON keys: whether reporting is allowed, count,
 * interval and size thresholds, and message types; every field is nullable.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class ReportConfig(
    @SerializedName("reportable")
    val reportable: Boolean? = null,
    @SerializedName("reportCountThreshold")
    val reportCountThreshold: Int? = null,
    @SerializedName("reportInterval")
    val reportInterval: Int? = null,
    @SerializedName("reportMsgSizeThreshold")
    val reportMsgSizeThreshold: Int? = null,
    @SerializedName("reportMsgTypes")
    val reportMsgTypes: List<String>? = null
)
