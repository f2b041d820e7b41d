/*
 * Exercises the store calls of appletApiManager against a StoreFixture. These cover downloads into
 * the applet records, search, bound and favourite lists, parseAppletInfoFromWXQrCode, and the
 * codes of unknown, refusing or unreachable stores. Each test writes the store's files, inits the
 * SDK with configs pointing at the server, and waits on every callback with await.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreCallsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()
    private val api = FinAppClient.appletApiManager

    @After
    fun stop() {
        runCatching { store.server.stop() }
    }

    @Test
    fun downloadsAppletsIntoTheRecordsAndSkipsOnesUpToDate() {
        store.applet("app1", "Map One", 3, "PKG1")
        store.appConfig(store.storeConfig())
        // Each download asks for app1 and an appId the store lacks, so one result succeeds and the
        // other carries 12024.
        fun download() = await<List<AppletDownLoadInfo>> { api.downloadApplets(app, store.apiServer, listOf("app1", "nope"), it) }.result
        fun stored() = api.getAppletInfo("app1")!!
        // The package is unpacked in the applet's source folder, beside its file.
        fun script() = File(api.getAppletSourcePath(app, "app1"), "appservice.app.js").readText()

        assertEquals(listOf(AppletDownLoadInfo("app1", true), AppletDownLoadInfo("nope", false, 12024)), download())
        assertEquals("PKG1", script())
        // appPath is the downloaded file inside the source folder. The logo path from info.json is
        // prefixed with the store's apiServer.
        assertEquals(api.getAppletSourcePath(app, "app1"), File(stored().appPath).parent)
        assertEquals(store.apiServer + "/packages/app1/logo.png", stored().appAvatar)
        assertEquals(store.apiServer, stored().finStoreConfig.apiServer)

        // A new package under the same sequence 3 is not fetched. The script stays PKG1 until
        // info.json announces sequence 4.
        store.zip("app1/app.zip", "appservice.app.js" to "PKG2")
        download()
        assertEquals("PKG1", script())
        store.applet("app1", "Map One", 4, "PKG2")
        download()
        assertEquals("PKG2", script())
        assertEquals(4, stored().sequence)
        // A newer version whose package the store lacks fails and leaves the installed one.
        store.applet("app1", "Map One", 5, "PKG3")
        File(store.root, "app1/app.zip").delete()
        assertEquals(AppletDownLoadInfo("app1", false, 12024), download()!![0])
        assertEquals("PKG2", script())
        // So does a store whose framework can't be had.
        File(store.root, "framework.json").delete()
        // With both the framework and the package missing, the answer is 12023 rather than 12024.
        assertEquals(AppletDownLoadInfo("app1", false, 12023), download()!![0])
    }

    @Test
    fun answersSearchBoundFavouriteAndWeChatQrCalls() {
        store.applet("app1", "Map One", 1, "a")
        store.applet("app2", "Two", 1, "b")
        // app1 gets a wx QR link that the lookup maps back to it, and the favourites file lists
        // app2 alone.
        store.write("app1/wxqrcode", "https://wx.example/q/abc")
        store.write("favorites", "app2\n")
        val server = store.apiServer
        store.appConfig(store.storeConfig())

        // Of the two applets, only Map One matches the keyword map.
        val found = await<SearchAppletResponse> { api.searchApplet(SearchAppletRequest(server, "map"), it) }.result!!
        assertEquals(1, found.total)
        assertEquals(listOf("Map One"), found.list!!.map { it.appName })
        // The total counts both applets while the list holds app2 alone, so these arguments pick a
        // slice of the bound applets.
        val bound = await<FetchBindAppletResponse> { api.getBindApplets(FetchBindAppletRequest(server, 2, 1), it) }.result!!
        assertEquals(2, bound.total)
        assertEquals(listOf("app2"), bound.list!!.map { it.appId })
        val favourites = await<FavoriteAppletListResp> { api.getFavoriteApplets(FavoriteAppletListRequest(server), it) }.result!!
        assertEquals(listOf("app2"), favourites.list!!.map { it.appId })
        val parsed = await<ParsedAppletInfo> { api.parseAppletInfoFromWXQrCode("https://wx.example/q/abc", server, it) }.result
        assertEquals("app1", parsed!!.appId)
    }

    @Test
    fun reportsTheStoresErrorsAnUnknownStoreAndNoNetwork() {
        val server = store.apiServer
        // Two stores are configured. The second has key other and its apiServer under /other on
        // the same server.
        store.appConfig(store.storeConfig(), store.storeConfig(key = "other", apiServer = "$server/other"))
        fun search(apiServer: String) = await<SearchAppletResponse> { api.searchApplet(SearchAppletRequest(apiServer, "x"), it) }.code

        // An apiServer in no config answers 11002, and a wx link the store never got answers
        // 20000.
        assertEquals(11002, search("https://unknown.example"))
        assertEquals(20000, await<ParsedAppletInfo> { api.parseAppletInfoFromWXQrCode("https://wx.example/none", server, it) }.code)
        assertEquals(20034, search("$server/other"))
        // Once the server stops, the configured store cannot be reached and the search answers
        // 12000.
        store.server.stop()
        assertEquals(12000, search(server))
    }
}
