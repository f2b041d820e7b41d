package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * The server domains an applet may reach, per kind of call.
 */
data class ServiceDomain(
    @SerializedName("request") val request: List<String>?,
    @SerializedName("socket") val socket: List<String>?,
    @SerializedName("upload") val upload: List<String>?,
    @SerializedName("download") val download: List<String>?
)
