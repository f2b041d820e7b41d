package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/** The user's current crypto key, which the host hands over for an applet (Gson JSON). */
data class UserCryptoKey(
    @SerializedName("key")
    val key: String?
)
