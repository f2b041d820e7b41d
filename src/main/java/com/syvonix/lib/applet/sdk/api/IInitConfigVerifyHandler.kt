/*
 * One method turns a context, a store config and an encoded string into a plain string, with null
 * meaning failure.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * The host's part of the external verification of a store config: it decrypts [encoded] with the
 * private key that matches the SDK's external verify public key and returns the plain text, or
 * null when it cannot.
 */
interface IInitConfigVerifyHandler {
    fun verify(context: Context, finStoreConfig: FinStoreConfig, encoded: String): String?
}
