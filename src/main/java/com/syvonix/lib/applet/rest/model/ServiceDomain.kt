package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/** The servers an applet may reach, by kind of request; absent JSON keys stay null. */
data class ServiceDomain(
    @SerializedName("request")
    val request: List<String>?,
    @SerializedName("socket")
    val socket: List<String>?,
    @SerializedName("download")
    val download: List<String>?,
    @SerializedName("upload")
    val upload: List<String>?
)
