/*
 * MD5 hex digests of strings. Null hashes as the empty string, and each byte prints as two digits,
 * so a byte of -1 gives "ff".
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {
    /**
     * The MD5 of the UTF-8 bytes of [text], as 32 lower-case hex digits.
     */
    @JvmStatic
    fun getMD5String(text: String?): String =
        MessageDigest.getInstance("MD5").digest(text.orEmpty().toByteArray())
            .joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun md5(text: String?): String = getMD5String(text)
}
