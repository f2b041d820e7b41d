/*
 * Checks FLog's shared logger. The first test uses init with a level, then exports logs by day or
 * by applet id. The second uses updateLogConfig to move the log directory, delete expired files
 * and turn logging off. Both write through the same FLog object, so each configures it before
 * writing.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FLogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun initWritesLinesAtTheLevelAndExportsTheDay() {
        val config = FLogConfig().apply { enableLog = true; logLevel = XLogLevel.LEVEL_INFO }
        // At LEVEL_INFO the debug line is dropped while the info and error lines are written.
        assertTrue(FLog.init(context, null, config))
        FLog.d("t", "debug line")
        FLog.i("t", "[appId=a1] info line")
        FLog.e("t", "[appId=a2] error line", IllegalStateException("boom"))

        val out = File(context.cacheDir, "export1")
        // Exporting today copies the day's log into out as one file, with the exception's message
        // kept beside the error line.
        assertTrue(FLog.exportLogFile(context, null, Date(), out))
        val text = out.listFiles()!!.single().readText()
        assertFalse(text.contains("debug line"))
        assertTrue(text.contains("I/t: [appId=a1] info line"))
        assertTrue(text.contains("E/t: [appId=a2] error line") && text.contains("boom"))

        val one = File(context.cacheDir, "export2")
        // Exporting by applet id keeps only lines tagged [appId=a1]; substringAfter(": ") strips
        // the prefix written before each message.
        assertTrue(FLog.exportLogFile(context, "a1", null, one))
        assertEquals(listOf("[appId=a1] info line"), one.listFiles()!!.single().readLines().map { it.substringAfter(": ") })
        // No log exists for the day of Date(0), so the export returns false.
        assertFalse(FLog.exportLogFile(context, null, Date(0), File(context.cacheDir, "export3")))
    }

    @Test
    fun updateLogConfigMovesTheLogAndDropsExpiredFiles() {
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        // A last-modified time of 0 makes this file far older than the 3600 passed as the last
        // argument below, so it is deleted.
        val old = File(dir, "20200101.log").apply { writeText("old\n"); setLastModified(0) }
        FLog.updateLogConfig(context, true, false, XLogLevel.LEVEL_WARNING, dir, 3600)
        assertFalse(old.exists())
        assertTrue(FLog.isEnableLog)
        assertEquals(XLogLevel.LEVEL_WARNING, FLog.logLevel)
        FLog.w("t", "warned")
        assertTrue(dir.listFiles()!!.single().readText().contains("W/t: warned"))

        // With logging turned off, even an error line is not written; the directory still holds
        // one file and that file gains nothing.
        FLog.updateLogConfig(context, false, true, XLogLevel.LEVEL_VERBOSE, dir, -1)
        FLog.e("t", "not written")
        assertFalse(dir.listFiles()!!.single().readText().contains("not written"))
    }
}
