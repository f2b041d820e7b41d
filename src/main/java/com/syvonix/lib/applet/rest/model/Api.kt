/*
 * Gson model pairing an API's name with its URL, both nullable.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Api(@SerializedName("apiName") val apiName: String?, @SerializedName("url") val url: String?)
