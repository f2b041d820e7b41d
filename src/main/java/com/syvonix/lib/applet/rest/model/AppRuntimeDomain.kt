/*
 * Runtime domain settings for an applet as Gson parses them from the JSON keys service, business,
 * whitelist and blacklist; each of these may be absent, which leaves it null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class AppRuntimeDomain(
    @SerializedName("service")
    val service: ServiceDomain?,
    @SerializedName("business")
    val business: Domain?,
    @SerializedName("whitelist")
    val whitelist: Domain?,
    @SerializedName("blacklist")
    val blacklist: Domain?
)
