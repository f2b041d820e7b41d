package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.appletdir.AppletDirProvider
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppletRecordsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = AppletStore(app)

    private fun record(appId: String, sequence: Int): FinApplet =
        gSon.fromJson("""{"appId":"$appId","name":"n","sequence":$sequence,"developerStatus":1}""", FinStoreApp::class.java)
            .toFinApplet(null, null, store, "release", "https://store.example", null)

    @Test
    fun keepsUsedAppletsNewestFirstAcrossNewInfo() {
        store.saveApplet(record("a", 1))
        store.saveApplet(record("b", 1))
        assertFalse(store.isUsedApplet("a"))
        store.markUsed("a", FinAppletType.RELEASE)
        Thread.sleep(2)
        store.markUsed("b", FinAppletType.RELEASE)
        assertEquals(listOf("b", "a"), store.usedApplets.map { it.id })

        store.saveApplet(record("a", 2))
        val a = store.getUsedApplet("a")!!
        assertEquals(2, a.sequence)
        assertEquals(1, a.numberUsed)
        assertNull(store.getApplet("a", FinAppletType.TRIAL))

        store.removeUsedApplet("a")
        assertNull(store.getApplet("a", FinAppletType.RELEASE))
        assertTrue(store.isUsedApplet("b"))
        store.clearApplets()
        assertEquals(emptyList<FinApplet>(), store.usedApplets)
    }

    @Test
    fun mapsFinFilePathsIntoTheAppletsFolders() {
        store.saveApplet(record("a", 1))
        val release = FinAppletType.RELEASE
        fun file(path: String) = store.getFinFile(app, "a", release, path)
        val tmpDir = store.getAppletDir(app, "a", release, FinFilePathType.TMP)!!
        assertTrue(tmpDir.isDirectory && tmpDir.path.endsWith("/a/temp"))
        assertEquals(tmpDir.resolve("tmp_x.png"), file(AppletDirProvider.generateFinFilePath("x.png", FinFilePathType.TMP)))
        assertEquals(store.getAppletDir(app, "a", release, FinFilePathType.USR)!!.resolve("d/f.txt"), file("finfile://usr/d/f.txt"))
        assertEquals("finfile://usr/d/f.txt", AppletDirProvider.generateFinFilePath("/d/f.txt", FinFilePathType.USR))
        assertNull(file("finfile://usr/../b/f.txt"))
        assertNull(file("https://a.example/f.txt"))
        assertNull(store.getFinFile(app, "b", release, "finfile://usr/f.txt"))
    }
}
