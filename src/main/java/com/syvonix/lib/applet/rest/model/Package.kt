/*
 * Gson model of one package entry; fileUrl, ftpkgUrl and ftpkgSha256 stay mutable after parsing.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Package(
    @SerializedName("fileMd5") val fileMd5: String?,
    @SerializedName("fileUrl") var fileUrl: String?,
    @SerializedName("filename") val filename: String?,
    @SerializedName("ftpkgUrl") var ftpkgUrl: String?,
    @SerializedName("ftpkgSha256") var ftpkgSha256: String?,
    @SerializedName("independent") val independent: Boolean?,
    @SerializedName("name") val name: String?,
    @SerializedName("pages") val pages: List<String>?,
    @SerializedName("root") val root: String?
) {
    /**
     * Declared in the body, so it is left out of the data-class equals, hashCode, copy and
     * toString.
     */
    @SerializedName("password")
    var password: String? = null
}
