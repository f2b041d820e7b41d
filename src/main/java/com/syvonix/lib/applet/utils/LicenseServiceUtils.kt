/*
 * Passes each call to the CryptoService singleton: a SHA digest of a string, SM2 decoding with a
 * Base64 private key, and an SM2 key map.
 */
package com.syvonix.lib.applet.utils

import crypto.CryptoService

/**
 * @Description 加解密工具实现类
 */
object LicenseServiceUtils {

    fun messageDigestSha256(data: String): String {
        return CryptoService.getInstance().messageDigestBySHA(data)
    }

    fun decodeBySM2(data: String, base64PrivateKey: String): String {
        return CryptoService.getInstance().decodeBySM2(data, base64PrivateKey)
    }

    fun getSM2Key(): MutableMap<String, String> {
        return CryptoService.getInstance().sM2Key
    }

}
