/*
 * Checks the archive helpers on real files in a temporary folder. Covered are the blocking unzip
 * with renaming and its false result on bad input, the callbacks of the async version, and the
 * path check that refuses entries leaving the target folder.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnzipTasksTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes each name and text pair as one entry of p.zip. newFile fails if the file already
     * exists, so a test can build only one archive.
     */
    private fun zip(vararg entries: Pair<String, String>): File = tmp.newFile("p.zip").also { f ->
        ZipOutputStream(f.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
    }

    @Test
    fun unzipsEveryEntryAndRenamesTheMappedOnes() {
        val zip = zip("a.txt" to "A", "dir/c.txt" to "C")
        val dst = tmp.newFolder("out")
        // The map renames a.txt to b.txt on the way out. The entry in a subfolder keeps its path,
        // and the folder is created for it.
        assertTrue(unzip(zip.path, dst.path, null, mapOf("a.txt" to "b.txt"), null))
        assertEquals("A", File(dst, "b.txt").readText())
        assertEquals("C", File(dst, "dir/c.txt").readText())
        assertFalse(File(dst, "a.txt").exists())
        // A missing archive and a blank target both give false rather than an exception.
        assertFalse(unzip(File(tmp.root, "missing.zip").path, dst.path, null, null, null))
        assertFalse(unzip(zip.path, " ", null, null, null))
    }

    @Test
    fun asyncCallsBackEveryWaitingTask() {
        val zip = zip("a.txt" to "A")
        val dst = tmp.newFolder("out")
        val results = mutableListOf<String?>()
        // Three calls mean three callbacks, whether success or failure, so the latch starts at
        // three.
        val done = CountDownLatch(3)
        val callback = object : IoCallback {
            // Callbacks can come from other threads, so the shared list is only touched under its
            // lock.
            override fun onSuccess() { synchronized(results) { results += "ok" }; done.countDown() }
            override fun onFailure(errMsg: String?) { synchronized(results) { results += errMsg }; done.countDown() }
        }
        unzipAsync(zip.path, dst.path, callback = callback)
        // A second call for the same archive and target may start while the first still runs, and
        // it must still get its own callback.
        unzipAsync(zip.path, dst.path, callback = callback)
        unzipAsync(File(tmp.root, "none.zip").path, dst.path, callback = callback)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Callback order is not fixed. sortedBy puts false before true and keeps ties in order, so
        // the successes come first before comparing.
        assertEquals(listOf("ok", "ok", "unzip file does not exist"), results.sortedBy { it != "ok" })
        assertEquals("A", File(dst, "a.txt").readText())
    }

    @Test(expected = net.lingala.zip4j.exception.ZipException::class)
    fun entriesOutsideTheTargetAreRefused() {
        // ../evil.txt would resolve outside tmp.root, and safeEntryFile refuses it with a
        // ZipException.
        safeEntryFile(tmp.root, ZipEntry("../evil.txt"))
    }
}
