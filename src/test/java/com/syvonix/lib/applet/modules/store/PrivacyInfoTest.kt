/*
 * Checks getPrivacyInfo against a store serving app1/privacy.json. The store's fields arrive
 * renamed: htmlStr becomes defaultPrivacyContent and customDocName becomes customPrivacyName. An
 * app without the file answers 20020, and an apiServer outside the configured stores answers
 * 11002.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.PrivacyInfo
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyInfoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()

    @After
    fun stop() = store.server.stop()

    @Test
    fun fetchesAnAppletsPrivacyGuideFromItsStore() {
        // Only app1 gets a privacy file, so app2 reaches the store's error.
        store.write("app1/privacy.json", """{"htmlStr":"<p>guide</p>","customDocName":"Terms","customDocUrl":"https://d.example","updateTime":7}""")
        store.appConfig(store.storeConfig())
        // This helper waits on the callback and returns the result or the error code of one
        // lookup.
        fun privacy(apiServer: String, appId: String) =
            await<PrivacyInfo> { FinAppClient.appletApiManager.getPrivacyInfo(app, apiServer, appId, it) }

        val info = privacy(store.apiServer, "app1").result!!
        assertEquals("<p>guide</p>", info.defaultPrivacyContent)
        assertEquals("Terms", info.customPrivacyName)
        assertEquals(7L, info.updateTime)
        assertEquals(20020, privacy(store.apiServer, "app2").code)
        assertEquals(11002, privacy("https://other.example", "app1").code)
    }
}
