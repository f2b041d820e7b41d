/*
 * Outcome of a sub-package check: validity, error code, optional message.
 */
package com.syvonix.lib.applet.modules.offline_package

data class OfflinePackageVerifyResult(
    val valid: Boolean,
    val errorCode: Int,
    val errorMsg: String = ""
)
