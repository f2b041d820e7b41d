/*
 * Gson model for one menu entry, with separate image and darkImage fields, every field nullable.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class MenuInfoItem(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("darkImage") val darkImage: String?,
    @SerializedName("isBuiltin") val isBuiltin: Boolean?
)
