/*
 * Drives the used-applet records and the file-path mapping of appletApiManager against a
 * StoreFixture store. Applets are downloaded first. They count as used only once onInitComplete
 * reaches the main process's AIDL service, as an applet process would report it. The records then
 * take part in update checks and removal, and ProcessRegistry entries are what finishing and
 * clearing act on. After each test the server stops and the shared registry is emptied.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.store.StoreFixture.Companion.await
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppletRecordsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = StoreFixture()
    private val api = FinAppClient.appletApiManager

    /** The main process's AIDL service, which an applet process tells that it has started. */
    private val mainProcess = IFinAppAidlServer.Stub.asInterface(Robolectric.setupService(FinAppAIDLService::class.java).onBind(null))

    @After
    fun stop() {
        store.server.stop()
        ProcessRegistry.clear()
    }

    private fun download(vararg appIds: String) =
        await<List<AppletDownLoadInfo>> { api.downloadApplets(app, store.apiServer, appIds.toList(), it) }

    @Test
    fun keepsUsedAppletsNewestFirstAcrossNewInfoAndFinishesTheirProcesses() {
        store.applet("a", "A", 1, "pa")
        store.applet("b", "B", 1, "pb")
        store.appConfig(store.storeConfig())
        // A download makes the applets known but not used, so isUsedApplet stays false until the
        // start report.
        download("a", "b")
        assertFalse(api.isUsedApplet("a"))
        mainProcess.onInitComplete("a")
        // The sleep makes b's use time strictly later than a's, which is why the newest-first list
        // reads b then a.
        Thread.sleep(2)
        mainProcess.onInitComplete("b")
        assertEquals(listOf("b", "a"), api.getUsedApplets().map { it.id })

        // The background fetch brings the used applets up to date.
        store.applet("a", "A", 2, "pa2")
        // The store now offers sequence 2 for a, and the update check runs in the background. The
        // loop therefore polls for up to 5 s until the record's sequence changes.
        FinAppClient.finAppManager!!.intervalCheckForUpdates()
        val end = System.currentTimeMillis() + 5_000
        while (api.getUsedApplet("a")!!.sequence != 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        val a = api.getUsedApplet("a")!!
        assertEquals(2, a.sequence)
        // The use count stays at 1 through the update, and no TRIAL record of a is created.
        assertEquals(1, a.numberUsed)
        assertNull(api.getAppletInfo("a", FinAppletType.TRIAL))

        // Removing a used applet also drops its info record, while b stays used.
        api.removeUsedApplet("a")
        assertNull(api.getAppletInfo("a"))
        assertTrue(api.isUsedApplet("b"))

        // One process is registered per applet: a gets pid 100 in slot 0 and b gets pid 101 in
        // slot 1.
        listOf("a", "b").forEachIndexed { slot, appId ->
            ProcessRegistry.register(FinAppProcess(100 + slot, slot, "home$slot", null, appId, "release", "1", "md5", "store", "1",
                false, false, null, false, 0L))
        }
        api.finishRunningApplet("a")
        assertNull(api.getFinAppProcessId("a"))
        assertEquals(101, api.getFinAppProcessId("b"))
        // clearApplets removes b's remaining process as well as every used-applet record.
        api.clearApplets()
        assertNull(api.getFinAppProcessId("b"))
        assertEquals(emptyList<FinApplet>(), api.getUsedApplets())
    }

    @Test
    fun mapsFinFilePathsIntoTheAppletsFolders() {
        store.applet("a", "A", 1, "pa")
        store.appConfig(store.storeConfig())
        download("a")
        // Asking for the temp and user-data paths creates a/temp and a/usr under the applet's own
        // folder.
        val tmpDir = File(api.getAppletTempPath(app, "a")!!)
        assertTrue(tmpDir.isDirectory && tmpDir.path.endsWith("/a/temp"))
        val usrDir = File(api.getAppletUserDataPath(app, "a")!!)
        assertTrue(usrDir.isDirectory && usrDir.path.endsWith("/a/usr"))
        // A TMP path for x.png names tmp_x.png in the temp folder. The CanNoExist lookup answers
        // that path at once, while getFinFileAbsolutePath answers null until the file exists.
        val tmpFile = api.generateFinFilePath("x.png", FinFilePathType.TMP)!!
        assertEquals(tmpDir.resolve("tmp_x.png").path, api.getFinFileAbsolutePathCanNoExist(app, "a", tmpFile))
        assertNull(api.getFinFileAbsolutePath(app, "a", tmpFile))
        tmpDir.resolve("tmp_x.png").writeText("x")
        assertEquals(tmpDir.resolve("tmp_x.png").path, api.getFinFileAbsolutePath(app, "a", tmpFile))
        assertEquals("finfile://usr/d/f.txt", api.generateFinFilePath("/d/f.txt", FinFilePathType.USR))
        assertEquals(usrDir.resolve("d/f.txt").path, api.getFinFileAbsolutePathCanNoExist(app, "a", "finfile://usr/d/f.txt"))
        // A path that climbs out with .., a non-finfile URL, and an applet never downloaded all
        // map to null.
        assertNull(api.getFinFileAbsolutePathCanNoExist(app, "a", "finfile://usr/../b/f.txt"))
        assertNull(api.getFinFileAbsolutePathCanNoExist(app, "a", "https://a.example/f.txt"))
        assertNull(api.getFinFileAbsolutePathCanNoExist(app, "b", "finfile://usr/f.txt"))
    }
}
