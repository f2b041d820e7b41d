/*
 * Immutable record of an app's id, type, version, MD5 and optional SHA-256 checksum.
 */
package com.syvonix.lib.applet.model

data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
