/*
 * Gson model for a package's lazy-loading flag and entry page path.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class PackageConfig(
    @SerializedName("isLazyLoading") val isLazyLoading: Boolean?,
    @SerializedName("entryPagePath") val entryPagePath: String?
)
