/*
 * Each check is a short-circuit conjunction, so the cheap null and flag tests run before the SDK
 * core is asked to decode or digest anything. verify adds two conditions to a valid key: the store
 * asks for external verification, and a verify handler exists. ExternalVerifier turns an exception
 * or a null from the host's handler into false.
 */
package com.syvonix.lib.applet.core.license

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.SdkManagerHolder

/**
 * Checks the collector key (finkey) and runs the external verification of store configs that ask
 * for it. Like the SDK key, a finkey is the SDK core's encrypted form of a record, so only keys
 * that the core opens are valid.
 */
object FinkeyValidator {

    /**
     * A null or blank key is refused before it reaches the core, and so is a key the core decodes
     * to null or blank text.
     */
    @JvmStatic
    fun isFinkeyValid(finkey: String?): Boolean =
        !finkey.isNullOrBlank() && !SdkManagerHolder.sdkManager.decodeKey(finkey).isNullOrBlank()

    /** Custom APIs may replace built-in ones only for an externally verified store. */
    @JvmStatic
    fun verify(storeConfig: FinStoreConfig?, finkey: String?, hasInitConfigVerifyHandler: Boolean): Boolean =
        storeConfig?.externalVerify == true && hasInitConfigVerifyHandler && isFinkeyValid(finkey)

    /**
     * Kept as a field so Java callers reach it directly as a static.
     */
    @JvmField
    val externalVerifier = ExternalVerifier()

    class ExternalVerifier {
        /**
         * The host decrypts [encoded] (the SM2 encryption of [data] under the external public key)
         * with the matching private key; the config passes when what comes back is [data], whose
         * SHA digest is [signed].
         */
        fun verify(
            context: Context,
            config: FinStoreConfig,
            handler: IInitConfigVerifyHandler,
            data: String,
            signed: String,
            encoded: String
        ): Boolean {
            // An exception thrown by the host handler fails the config just as a null answer does,
            // instead of propagating.
            val answer = try {
                handler.verify(context, config, encoded)
            } catch (e: Exception) {
                null
            } ?: return false
            // Both tests must hold: an answer equal to data whose core SHA digest differs from
            // signed still fails.
            return answer == data && SdkManagerHolder.sdkManager.messageDigestBySHA(answer) == signed
        }
    }
}
