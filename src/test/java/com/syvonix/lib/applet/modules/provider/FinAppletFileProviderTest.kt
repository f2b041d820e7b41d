/*
 * Checks which files the applet's FileProviders turn into content URIs. Before each test,
 * FileProvider's kept paths are emptied, because they would still point at an earlier test's data
 * directory. A file under filesDir/finapplet maps to the applet authority and reads back through
 * the content resolver. A file elsewhere is refused, and a product directory maps through the
 * custom provider.
 */
package com.syvonix.lib.applet.modules.provider

import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * FileProvider keeps each authority's paths for the whole process, and each test has its own data
 * directory, so the kept paths of earlier tests are dropped first.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppletFileProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetEarlierPaths() = forgetFileProviderPaths()

    @Test
    fun sharesTheAppletFilesOnly() {
        // The parent folders are made first so that writeText does not fail on a missing
        // directory.
        val file = File(context.filesDir, "finapplet/store/a.txt").apply { parentFile!!.mkdirs(); writeText("A") }
        val uri = FinAppletFileProvider.getFileUri(context, file)
        assertEquals("content://com.syvonix.lib.applet.finapplet.provider/finapplet/store/a.txt", uri.toString())
        assertEquals("A", context.contentResolver.openInputStream(uri)!!.reader().readText())
        try {
            // getFileUri throws IllegalArgumentException for a path that no configured root
            // covers, so fail runs only if a URI comes back.
            FinAppletFileProvider.getFileUri(context, File(context.filesDir, "other/a.txt"))
            fail("a file outside the paths was shared with no product name set")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun aProductDirectoryIsSharedByTheCustomProvider() {
        // The file is never created, because building the URI only matches its path against the
        // provider's roots.
        val uri = FinCustomFileProvider.getFileUri(context, File(context.filesDir, "product/a.txt"))
        assertEquals("content://com.syvonix.lib.applet.finapplet.customprovider/files/product/a.txt", uri.toString())
    }
}

/** FileProvider keeps each authority's paths for the whole JVM; each test has its own data directory. */
fun forgetFileProviderPaths() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
