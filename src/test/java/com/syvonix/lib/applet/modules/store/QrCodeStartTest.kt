/*
 * Tests starting applets from QR codes against a local store server from StoreFixture: reading the
 * link's start info through AppletInfoDecryptor, starting through the SDK's manager, and the error
 * codes of bad links and bad info. await turns a callback into an answer holding a code or a
 * result. open starts a request, takes the intent the start fires, binds the API service and
 * builds the activity that intent names. The fixture's server is stopped after each test.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletInfoDecryptor
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.started
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.SdkManagerHolder
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import org.junit.After
import org.robolectric.shadows.ShadowLooper
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.syvonix.lib.applet.main.LaunchFixture
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrCodeStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own fixture, and with it its own server.
     */
    private val store = StoreFixture()

    @After
    fun stop() = store.server.stop()

    /** The QR code's start request, as the SDK's manager decrypts it for its stores. */
    private fun decrypt(qrCode: String, secret: String = StoreFixture.SECRET, cryptType: String = "MD5"): StoreFixture.Answer<StartAppletDecryptRequest> {
        // A config is built from a store config with the given secret and crypt type, and
        // decryptQrCode gets that config's store configs.
        val config = store.appConfig(store.storeConfig(secret = secret, cryptType = cryptType))
        return await { AppletInfoDecryptor(config).decryptQrCode(app, qrCode, config.finStoreConfigs, it) }
    }

    /** Starts [request] on the SDK's manager and creates the applet screen it opens after the download. */
    @Suppress("UNCHECKED_CAST")
    private fun open(request: IFinAppletRequest): FinAppHomeActivity {
        FinAppClient.finAppManager!!.startApplet(app, request)
        // The class named by the started intent is loaded by name and cast without a check, hence
        // the suppressed warning.
        val start = started()
        // The API service is bound before the activity is built and set up.
        LaunchFixture.bindApiService(app)
        return Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<FinAppHomeActivity>, start).setup().get()
    }

    @Test
    fun opensTheAppletOfASignedQrCodeOrOfItsEncryptedInfo() {
        store.applet("qr1", "Qr One", 1, "PKG1")
        store.applet("qr2", "Qr Two", 1, "PKG2")
        // The store keeps each link's info plain and sends it encrypted.
        store.write("qrcodes/Q1", """https://h.example/start?info={"appId":"qr1","apiServer":"${store.apiServer}"}""")
        store.write("qrcodes/Q2", """https://h.example/start?info={"appId":"qr2","apiServer":"${store.apiServer}","type":"release"}""")
        store.write("qrcodes/Q4", "https://h.example/start?other=1")
        // The store answers this link with the entry written under Q1.
        val qrCode = store.apiServer + "/api/v1/mop/runtime/applet/Q1"
        store.appConfig(store.storeConfig())
        // The licence gate stays: the SDK's own start answers "not initialised"; its manager runs behind it.
        assertEquals(11012, await<String> { FinAppClient.appletApiManager.startAppletByQrcode(app, qrCode, it) }.code)
        assertEquals("qr1", open(IFinAppletRequest.fromQrCode(qrCode)).appHost.appId)
        // The encrypted info of an SM-signed link, given straight to the start.
        val info = decrypt(qrCode.replace("Q1", "Q2"), cryptType = "SM").result!!.info
        assertEquals("qr2", open(IFinAppletRequest.fromDecrypt(info)).appHost.appId)
        // Info that does not decrypt is 11004; a link without info is 11003.
        fun start(qrCode: String) = await<String> { FinAppClient.finAppManager!!.startApplet(app, IFinAppletRequest.fromQrCode(qrCode), it) }.code
        assertEquals(11004, start("https://any.example/runtime/applet/Q9?info=plain"))
        assertEquals(11003, start(qrCode.replace("Q1", "Q4")))

        // A link that carries its info directly gets that info back as it is, here "given".
        assertEquals("given", decrypt("https://any.example/runtime/applet/Q9?info=given").result!!.info)
        // A link with a second "#" carries the start link in its fragment.
        store.write("qrcodes/Q3", "https://h.example/p#a#https://h.example/s?info=frag")
        // For this link the info comes back encoded, and decodeContentByAES turns it into "frag".
        assertEquals("frag", SdkManagerHolder.sdkManager.decodeContentByAES(decrypt(qrCode.replace("Q1", "Q3")).result!!.info))
    }

    @Test
    fun answersTheErrorCodesOfABadQrCode() {
        store.write("qrcodes/Q1", "https://h.example/start?other=1")
        val api = store.apiServer + "/api/v1/mop/runtime/applet/"
        // A path other than the runtime path, a scheme other than http(s), and a path with no id
        // after it all give the same code.
        assertEquals(10007, decrypt("https://h.example/page/Q1").code)
        assertEquals(10007, decrypt("ftp://h.example/runtime/applet/Q1").code)
        assertEquals(10007, decrypt(api).code)
        // A host other than the store's API server gives its own code.
        assertEquals(10008, decrypt("https://elsewhere.example/runtime/applet/Q1").code)
        // The right link signed with the wrong secret gives another code.
        assertEquals(20014, decrypt(api + "Q1", secret = "wrong").code)
        // Nothing is written under Q2 in this test, so the store has no entry for it.
        assertEquals(20018, decrypt(api + "Q2").code)
        // An entry that is written but empty gives yet another code.
        store.write("qrcodes/Q3", "")
        assertEquals(12002, decrypt(api + "Q3").code)
        // Encrypted info given straight to the start, with nothing in it.
        assertEquals(11003, await<String> { FinAppClient.finAppManager!!.startApplet(app, IFinAppletRequest.fromDecrypt(""), it) }.code)
    }

    @Test
    fun aCancelledQrCodeRequestAnswersNothing() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        val apiServer = "http://127.0.0.1:${server.localPort}"
        val config = store.appConfig(store.storeConfig(apiServer = apiServer))
        val decryptor = AppletInfoDecryptor(config)
        val answers = mutableListOf<Any?>()
        decryptor.decryptQrCode(app, "$apiServer/api/v1/mop/runtime/applet/Q1", config.finStoreConfigs, object : FinSimpleCallback<StartAppletDecryptRequest>() {
            override fun onSuccess(result: StartAppletDecryptRequest) { answers += result.info }
            override fun onError(code: Int, error: String?) { answers += code }
        })
        // accept waits up to 10 seconds for the request that decryptQrCode has already sent.
        server.soTimeout = 10_000
        val asked = server.accept()
        // The cancel comes after the request has reached the server but before any answer is
        // written.
        decryptor.cancelRequests()
        // The link's answer comes after the cancel.
        val body = """{"data":{"url":"https://h.example/start?info=late"}}"""
        // A failed write is ignored, since the cancelled client may already have closed its end.
        runCatching { asked.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray()) }
        // About half a second of idling, in 100 rounds, gives any late callback time to be posted
        // and run.
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        asked.close()
        // Neither a result nor an error code may arrive after the cancel.
        assertEquals(emptyList<Any?>(), answers)
    }
}
