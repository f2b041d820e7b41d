package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletInfoDecryptor
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrCodeStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()

    @After
    fun stop() = store.server.stop()

    /** The QR code's start request, as the SDK's manager decrypts it for its stores. */
    private fun decrypt(qrCode: String, secret: String = StoreFixture.SECRET, cryptType: String = "MD5"): StoreFixture.Answer<StartAppletDecryptRequest> {
        val config = store.appConfig(store.storeConfig(secret = secret, cryptType = cryptType))
        return await { AppletInfoDecryptor(config).decryptQrCode(app, qrCode, config.finStoreConfigs, it) }
    }

    @Test
    fun asksTheStoreForTheInfoOfASignedQrCode() {
        store.write("qrcodes/Q1", "https://h.example/start?info=enc+info")
        store.write("qrcodes/Q2", "https://h.example/start?other=1")
        val qrCode = store.apiServer + "/api/v1/mop/runtime/applet/Q1"
        fun start(qrCode: String) = await<String> { FinAppClient.finAppManager!!.startApplet(app, IFinAppletRequest.fromQrCode(qrCode), it) }.code
        store.appConfig(store.storeConfig())
        // The licence gate stays: the SDK's own start answers "not initialised"; its manager runs behind it.
        assertEquals(11012, await<String> { FinAppClient.appletApiManager.startAppletByQrcode(app, qrCode, it) }.code)
        // The info reaches the native decode, which has no key here and decodes nothing (11004); a link without info is 11003.
        assertEquals(11004, start(qrCode))
        assertEquals(11003, start(qrCode.replace("Q1", "Q2")))

        assertEquals("enc+info", decrypt(qrCode).result!!.info)
        assertEquals("enc+info", decrypt(qrCode, cryptType = "SM").result!!.info)
        assertEquals("given", decrypt("https://any.example/runtime/applet/Q9?info=given").result!!.info)
        // A link with a second "#" carries the start link in its fragment.
        store.write("qrcodes/Q3", "https://h.example/p#a#https://h.example/s?info=frag")
        assertEquals("frag", decrypt(qrCode.replace("Q1", "Q3")).result!!.info)
    }

    @Test
    fun answersTheErrorCodesOfABadQrCode() {
        store.write("qrcodes/Q1", "https://h.example/start?other=1")
        val api = store.apiServer + "/api/v1/mop/runtime/applet/"
        assertEquals(10007, decrypt("https://h.example/page/Q1").code)
        assertEquals(10007, decrypt("ftp://h.example/runtime/applet/Q1").code)
        assertEquals(10007, decrypt(api).code)
        assertEquals(10008, decrypt("https://elsewhere.example/runtime/applet/Q1").code)
        assertEquals(20014, decrypt(api + "Q1", secret = "wrong").code)
        assertEquals(20018, decrypt(api + "Q2").code)
        store.write("qrcodes/Q3", "")
        assertEquals(12002, decrypt(api + "Q3").code)
        // Encrypted info given straight to the start, with nothing in it.
        assertEquals(11003, await<String> { FinAppClient.finAppManager!!.startApplet(app, IFinAppletRequest.fromDecrypt(""), it) }.code)
    }
}
