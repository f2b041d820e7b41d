package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.noError
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreCallsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()

    @After
    fun stop() {
        runCatching { store.server.stop() }
    }

    @Test
    fun downloadsAppletsIntoTheRecordsAndSkipsOnesUpToDate() {
        store.applet("app1", "Map One", 3, "PKG1")
        val registry = StoreRegistry(app, store.appConfig(store.storeConfig()))
        val service = registry.findStoreByApiServer(store.apiServer)!!
        fun download() = await<List<AppletDownLoadInfo>> { service.downloadApplets(app, listOf("app1", "nope"), true, it) }.result
        fun stored() = AppletStore(app).getApplet("app1", FinAppletType.RELEASE)!!

        assertEquals(listOf(AppletDownLoadInfo("app1", true), AppletDownLoadInfo("nope", false)), download())
        assertEquals("PKG1", File(stored().path).readText())
        assertEquals(AppletStore(app).getSourceDir(app, "app1"), File(stored().path).parentFile)
        assertEquals(store.apiServer + "/packages/app1/logo.png", stored().icon)

        store.write("app1/app.zip", "PKG2")
        download()
        assertEquals("PKG1", File(stored().path).readText())
        store.applet("app1", "Map One", 4, "PKG2")
        download()
        assertEquals("PKG2", File(stored().path).readText())
        assertEquals(4, stored().sequence)
    }

    @Test
    fun answersSearchBoundFavouriteAndWeChatQrCalls() {
        store.applet("app1", "Map One", 1, "a")
        store.applet("app2", "Two", 1, "b")
        store.write("app1/wxqrcode", "https://wx.example/q/abc")
        store.write("favorites", "app2\n")
        val api = store.apiServer
        val client = StoreRegistry(app, store.appConfig(store.storeConfig())).findStore(api, noError)!!.getRestClient()

        val found = await<SearchAppletResponse> { client.searchApplets(SearchAppletRequest(api, "map"), it) }.result!!
        assertEquals(1, found.total)
        assertEquals(listOf("Map One"), found.list!!.map { it.appName })
        val bound = await<FetchBindAppletResponse> { client.getBindApplets(FetchBindAppletRequest(api, 2, 1), it) }.result!!
        assertEquals(2, bound.total)
        assertEquals(listOf("app2"), bound.list!!.map { it.appId })
        val favourites = await<FavoriteAppletListResp> { client.getFavoriteApplets(FavoriteAppletListRequest(api), it) }.result!!
        assertEquals(listOf("app2"), favourites.list!!.map { it.appId })
        val parsed = await<ParsedAppletInfo> { client.parseAppletInfoFromWXQrCode("https://wx.example/q/abc", it) }.result
        assertEquals("app1", parsed!!.appId)
    }

    @Test
    fun reportsTheStoresErrorsAnUnknownStoreAndNoNetwork() {
        val config = store.appConfig(store.storeConfig(), store.storeConfig(key = "other", apiServer = store.apiServer + "/other"))
        val registry = StoreRegistry(app, config)
        assertEquals(11002, await<ParsedAppletInfo> { assertNull(registry.findStore("https://unknown.example", it)) }.code)

        val client = registry.findStore(store.apiServer, noError)!!.getRestClient()
        assertEquals(20000, await<ParsedAppletInfo> { client.parseAppletInfoFromWXQrCode("https://wx.example/none", it) }.code)
        val wrongKey = registry.getStores()[1].getRestClient()
        assertEquals(20034, await<SearchAppletResponse> { wrongKey.searchApplets(SearchAppletRequest("", "x"), it) }.code)
        store.server.stop()
        assertEquals(12000, await<SearchAppletResponse> { client.searchApplets(SearchAppletRequest("", "x"), it) }.code)
    }
}
