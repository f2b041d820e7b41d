/*
 * Tests how FinStoreConfig normalises its fields, and the licence checks init applies to it, when
 * no SDK core is present. Server urls lose surrounding spaces and trailing slashes, the prefix is
 * wrapped in slashes, and the crypt type is checked against the code. Without the core, no key or
 * finkey is valid, and a store counts as offline when it is local or externally verified. The
 * external verifier passes only when the host decodes the encoded challenge back to the plain data
 * and the given digest matches.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.core.license.FinkeyValidator
import com.syvonix.lib.applet.core.license.SdkKeyCheckResult
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.LicenseServiceUtils
import com.syvonix.lib.applet.utils.SdkManagerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A store's configuration and the licence rules that init checks it with. */
@RunWith(RobolectricTestRunner::class)
class FinStoreConfigTest {

    private fun store(apiServer: String = "http://localhost:8080/", sdkKey: String = "some-key") =
        FinStoreConfig(sdkKey, "secret", apiServer, "", "api/v1/mop", "", "SHA")

    @Test
    fun storeConfigIsNormalised() {
        val store = store()
        assertEquals("http://localhost:8080", store.apiServer)
        assertEquals(store.apiServer, store.apmServer)
        assertEquals("/api/v1/mop/", store.apiPrefix)
        assertEquals("MD5", store.cryptType)
        // The builder trims surrounding spaces and a trailing slash from both the api url and the
        // apm server.
        val config = FinAppConfig.Builder().setApiUrl(" http://localhost:8080/ ").setApmServer(" http://localhost:9/ ").build()
        assertEquals("http://localhost:8080" to "http://localhost:9", config.apiUrl to config.apmServer)
    }

    @Test
    fun noKeyOrFinkeyIsValidWithoutTheSdkCore() {
        // Without the SDK core, the key info and the key parser both give null, so no key is
        // valid.
        assertNull(store().sdkKeyInfo)
        assertNull(SdkKeyCheckResult.parser.parseSdkKey("eyJidW5kbGVJZCI6ImNvbS5zeXZvbml4In0="))
        assertFalse(store().isOffline)
        assertTrue(store(apiServer = "localApplets").isOffline)
        val external = store().apply { externalVerify = true }
        assertTrue(external.isOffline)
        assertFalse(FinkeyValidator.isFinkeyValid("finkey"))
        assertFalse(FinkeyValidator.verify(external, "finkey", true))
    }

    @Test
    fun externalVerificationPassesOnlyWhenTheHostDecodesTheChallenge() {
        // The challenge is encoded with the public key. A passing host must decode it with the
        // private key and return the plain data, which the verifier checks against the SHA digest.
        val keys = LicenseServiceUtils.getSM2Key()
        val data = "challenge"
        val signed = SdkManagerHolder.sdkManager.messageDigestBySHA(data)
        val encoded = SdkManagerHolder.sdkManager.encodeBySM2(data, keys.getValue("publicKey"))
        fun host(answer: (String) -> String?) = object : IInitConfigVerifyHandler {
            override fun verify(context: Context, finStoreConfig: FinStoreConfig, encoded: String) = answer(encoded)
        }
        val context = RuntimeEnvironment.getApplication()
        val verifier = FinkeyValidator.externalVerifier
        assertEquals(signed, LicenseServiceUtils.messageDigestSha256(data))
        assertTrue(verifier.verify(context, store(), host { LicenseServiceUtils.decodeBySM2(it, keys.getValue("privateKey")) },
            data, signed, encoded))
        // A wrong answer, a host that throws, and a digest in another case each fail. The digest
        // is compared exactly as given.
        assertFalse(verifier.verify(context, store(), host { "other" }, data, signed, encoded))
        assertFalse(verifier.verify(context, store(), host { error("host failed") }, data, signed, encoded))
        assertFalse(verifier.verify(context, store(), host { data }, data, signed.uppercase(), encoded))
    }
}
