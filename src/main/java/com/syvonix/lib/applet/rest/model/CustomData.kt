/*
 * Gson model of optional description, source file, runtime domain, menu and API details; every
 * field is nullable, so any key may be absent.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class CustomData(
    @SerializedName("detailDescription")
    val detailDescription: String?,
    @SerializedName("sourceFile")
    val sourceFile: List<SourceFile>?,
    @SerializedName("versionDescription")
    val versionDescription: String?,
    @SerializedName("appRuntimeDomain")
    val appRuntimeDomain: AppRuntimeDomain?,
    @SerializedName("menuInfo")
    val menuInfo: MenuInfo?,
    @SerializedName("menuInfoV2")
    val menuInfoV2: MenuInfo?,
    @SerializedName("apiInfo")
    val apiInfo: List<Api>?
)
