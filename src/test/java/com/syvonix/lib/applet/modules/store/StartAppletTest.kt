/*
 * Starts a store applet through finAppManager and checks when the start callback answers. Inside
 * await, startApplet downloads the applet and opens its home activity. The callback answers only
 * when onAppletInitComplete or onAppletLoadFail is reported for that appId, so those reports are
 * made in the call block once started returns.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.started
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAppletTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()

    @After
    fun stop() {
        runCatching { store.server.stop() }
    }

    @Test
    fun opensAStoreAppletAndAnswersWhenItsProcessReports() {
        store.applet("app1", "Map One", 3, "PKG1")
        store.appConfig(store.storeConfig())
        val manager = FinAppClient.finAppManager!!
        val request = IFinAppletRequest.fromAppId(store.apiServer, "app1").setStartParams(mapOf("path" to "pages/a"))

        val opened = await<String> { cb ->
            manager.startApplet(app, request, cb)
            val intent = started()
            assertTrue(intent.component!!.className.startsWith("com.syvonix.lib.applet.main.FinAppHomeActivity"))
            // The launch intent carries FinAppInfo as JSON under finAppInfo. Its title comes from
            // the store's info.json and its store from the config.
            val info = gSon.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
            assertEquals("Map One", info.appTitle)
            assertEquals(store.apiServer, info.finStoreConfig.apiServer)
            // The applet is not used yet when its screen opens. The init report below marks it
            // used and answers the callback with success, which has a null code.
            assertTrue(!manager.isUsedApplet("app1"))
            manager.onAppletInitComplete("app1")
        }
        assertEquals(null, opened.code)
        assertTrue(manager.isUsedApplet("app1"))

        val failed = await<String> { cb ->
            manager.startApplet(app, IFinAppletRequest.fromAppId(store.apiServer, "app1"), cb)
            started()
            // The code given with a load failure is passed straight to the start callback.
            manager.onAppletLoadFail("app1", 13000, "no service")
        }
        assertEquals(13000, failed.code)
        // An appId the store lacks answers 12024, and an apiServer outside the configured stores
        // answers 11002.
        assertEquals(12024, await<String> { manager.startApplet(app, IFinAppletRequest.fromAppId(store.apiServer, "nope"), it) }.code)
        assertEquals(11002, await<String> { manager.startApplet(app, IFinAppletRequest.fromAppId("https://other.example", "app1"), it) }.code)
    }
}
