/*
 * Wraps an AES-encrypted string and decrypts it, keyed by the MD5 of a secret, into a typed
 * DecryptInfo.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.AesUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.google.gson.JsonObject

data class EncryptInfo<T>(val encryptInfo: String) {

    fun decryptInfo(secretKey: String, cls: Class<*>): DecryptInfo<T> {
        // The decrypted text is a JSON object carrying "data" and "uuid"
        val decryptInfo = AesUtil.decryptAes(encryptInfo, MD5Utils.md5(secretKey))
        val jsonObject = gSon.fromJson(decryptInfo, JsonObject::class.java)
        // cls picks the class Gson builds for data, so it should match T.
        val data = gSon.fromJson<T>(jsonObject.getAsJsonObject("data"), cls)
        return DecryptInfo(data, jsonObject.getAsJsonPrimitive("uuid").asString)
    }
}
