package com.syvonix.lib.applet.k

import com.syvonix.lib.applet.security.SignUtils

/**
 * The request classes' name for [SignUtils.sign], taking the fields spread or as one array.
 */
object f {

    @JvmStatic
    fun a(sdkSecret: String, encryptionType: String, vararg fields: String): String =
        SignUtils.sign(sdkSecret, encryptionType, *fields)

    @JvmStatic
    @JvmName("a2")
    fun a(sdkSecret: String, encryptionType: String, fields: Array<String>): String =
        SignUtils.sign(sdkSecret, encryptionType, *fields)
}
