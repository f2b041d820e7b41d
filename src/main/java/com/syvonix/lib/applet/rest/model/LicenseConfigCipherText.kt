/*
 * Gson model carrying the license config ciphertext from JSON field configCiphertext.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class LicenseConfigCipherText(@SerializedName("configCiphertext") val configCipherText: String = "")
