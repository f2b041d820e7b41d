/*
 * Gson model holding a nullable list of domain names under the key domains.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Domain(
    @SerializedName("domains")
    val domains: List<String>?
)
