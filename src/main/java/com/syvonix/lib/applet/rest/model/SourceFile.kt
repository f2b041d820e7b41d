package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * One uploaded build of an applet: the whole package, its stream package and its sub-packages.
 */
data class SourceFile(
    @SerializedName("url") val url: String?,
    @SerializedName("fileMd5") val fileMd5: String?,
    @SerializedName("ftpkgUrl") val ftpkgUrl: String?,
    @SerializedName("ftpkgSha256") val ftpkgSha256: String?,
    @SerializedName("packages") val packages: List<Package>?,
    @SerializedName("packageConfig") val packageConfig: PackageConfig?
)
