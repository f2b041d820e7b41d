/*
 * Parser decodes the key through the SDK core and maps the decoded JSON onto this class with Gson.
 * It returns null for a blank key, a key that decodes to blank, or JSON that fails to parse. get
 * and check both parse again on every call, and nothing is cached.
 */
package com.syvonix.lib.applet.core.license

import com.google.gson.Gson
import com.syvonix.lib.applet.utils.SdkManagerHolder

/**
 * What an SDK key grants, read from the key itself: the key is the SDK core's encrypted form of
 * this record, so only the core can open it (see [SdkManagerHolder]). A key that does not open
 * grants nothing.
 */
class SdkKeyCheckResult(
    private val bundleId: String? = null,
    private val offline: Boolean = false,
    private val apmReport: Boolean = false,
    private val licenseCheck: Boolean = false,
    private val encryptedConfig: Boolean = false
) {
    fun bundleId(): String? = bundleId

    /** An offline key: the SDK runs without the store server's checks. */
    fun isValid(): Boolean = offline && !bundleId.isNullOrEmpty()

    /**
     * Read by callers that decide whether ApmReporter-style monitoring runs; false unless the
     * decoded JSON sets it.
     */
    fun checkApmReport(): Boolean = apmReport

    fun isLicenseCheckRequired(): Boolean = licenseCheck

    fun isEncryptedConfigEnabled(): Boolean = encryptedConfig

    object Parser {
        fun parseSdkKey(sdkKey: String?): SdkKeyCheckResult? {
            if (sdkKey.isNullOrBlank()) return null
            val plain = SdkManagerHolder.sdkManager.decodeKey(sdkKey)
            if (plain.isNullOrBlank()) return null
            return try {
                // Every constructor parameter has a default, so a no-argument constructor exists.
                // Fields missing from the JSON therefore keep null and false.
                Gson().fromJson(plain, SdkKeyCheckResult::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        @JvmField
        val parser = Parser

        @JvmStatic
        fun get(sdkKey: String?): SdkKeyCheckResult? = parser.parseSdkKey(sdkKey)

        /**
         * Identical to get.
         */
        @JvmStatic
        fun check(sdkKey: String?): SdkKeyCheckResult? = parser.parseSdkKey(sdkKey)
    }
}
