package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.main.AppletInfoDecryptor
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun decrypt(qrCode: String, secret: String = StoreFixture.SECRET, cryptType: String = "MD5") =
        await<StartAppletDecryptRequest> {
            val stores = listOf(store.storeConfig(secret = secret, cryptType = cryptType))
            AppletInfoDecryptor(store.appConfig()).decryptQrCode(app, qrCode, stores, it)
        }

    @Test
    fun asksTheStoreForTheInfoOfASignedQrCode() {
        store.write("qrcodes/Q1", "https://h.example/start?info=enc+info")
        val qrCode = store.apiServer + "/api/v1/mop/runtime/applet/Q1"
        assertEquals("enc+info", decrypt(qrCode).result!!.info)
        assertEquals("enc+info", decrypt(qrCode, cryptType = "SM").result!!.info)
        assertEquals("given", decrypt("https://any.example/runtime/applet/Q9?info=given").result!!.info)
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
        assertEquals(11003, decrypt(api + "Q1").code)
        store.write("qrcodes/Q3", "")
        assertEquals(12002, decrypt(api + "Q3").code)
        val decryptor = AppletInfoDecryptor(store.appConfig())
        assertFalse(decryptor.decryptStartRequest(StartAppletDecryptRequest("")).isSuccess())
        assertEquals(11003, decryptor.decryptStartRequest(StartAppletDecryptRequest("")).errorCode)
        assertEquals(11004, decryptor.decryptStartRequest(StartAppletDecryptRequest("not-decodable")).errorCode)
    }
}
