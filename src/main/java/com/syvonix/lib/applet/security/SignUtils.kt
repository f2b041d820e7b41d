/*
 * Builds the store request signature from ordered fields and the SDK secret.
 */
package com.syvonix.lib.applet.security

import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.SdkManagerHolder
import java.util.Locale

/**
 * Signs a store request: the "k=v" fields in the order given (callers list them alphabetically),
 * then "secret=<sdkSecret>", joined with "&" and digested with SM3 for "SM", else MD5,
 * upper-cased; the same form as the QR request's sign.
 */
object SignUtils {

    @JvmStatic
    fun sign(sdkSecret: String, encryptionType: String, vararg fields: String): String {
        // Fields "a=1" and "b=2" with secret s give "a=1&b=2&secret=s".
        val text = (fields.toList() + "secret=$sdkSecret").joinToString("&")
        val digest = if (encryptionType == "SM") {
            SdkManagerHolder.sdkManager.messageDigestBySM(text)
        } else {
            MD5Utils.md5(text)
        }
        // A null digest becomes an empty string, so the sign is empty rather than null.
        return digest.orEmpty().uppercase(Locale.ROOT)
    }
}
