package com.syvonix.lib.applet.model

import com.google.gson.annotations.SerializedName

/** Where a remote debugger of the applet's JS engine connects: its channel and server URL. */
data class DebugInfo(
    @SerializedName("channelId")
    val channelId: String?,
    @SerializedName("url")
    val url: String?
)
