/*
 * Holds framework package metadata. Absent strings default to empty and sequence defaults to -1.
 */
package com.syvonix.lib.applet.rest.model

data class FrameworkInfo(
    val sdkVer: String = "",
    val sdkPlat: String = "",
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val sequence: Int = -1,
    var ftpkgUrl: String? = "",
    var ftpkgSha256: String? = ""
) {
    /**
     * This is declared in the class body, so the data class's equals, hashCode, copy and toString
     * ignore it.
     */
    var password: String? = null

    companion object {
        const val FRAMEWORK_EMPTY_VERSION = "0.0.0"
    }
}
