/*
 * Drives MediaViewerActivity under Robolectric with a PNG and a GIF written under
 * filesDir/finapplet and an MP4 served by a local HTTP server. open sets up FinAppEnv, starts the
 * viewer from a plain activity and builds it from the intent that was fired; page maps pager
 * positions to child views. Loading is asynchronous, so waitFor idles the main looper and polls.
 * Saving is driven as a user would: a long press opens a sheet, its save row is tapped, and both
 * the toast text and the written bytes are checked.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.externallib.subscaleview.SubsamplingScaleTapImageView
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.syvonix.lib.applet.modules.provider.forgetFileProviderPaths
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress

/** The media viewer (images, GIF, video) and its long-press save. */
@RunWith(RobolectricTestRunner::class)
class MediaViewerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun forgetEarlierPaths() = forgetFileProviderPaths()
    /**
     * 2048 bytes counting up from 0 and wrapping as bytes, so the saved video can be compared byte
     * for byte.
     */
    private val movie = ByteArray(2048) { it.toByte() }
    /**
     * Port 0 lets the system choose a free port; the test URL reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/movie.mp4") { ex ->
            ex.sendResponseHeaders(200, movie.size.toLong())
            ex.responseBody.use { it.write(movie) }
        }
        start()
    }

    /** FileProvider keeps its roots for the process, while each test has its own data folder. */
    @After
    fun stop() {
        server.stop(0)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Creates the parent directories, writes the file through write and returns it.
     */
    private fun file(name: String, write: (FileOutputStream) -> Unit) = File(app.filesDir, "finapplet/$name").apply { parentFile!!.mkdirs(); outputStream().use(write) }

    /**
     * 30x20, so an sWidth of 30 shows the image view decoded this file.
     */
    private val png = file("photo.png") { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    /**
     * Fixed bytes written as the GIF file; the tests use only the width the GIF view reports and
     * whether saving copies these bytes unchanged.
     */
    private val gif = file("anim.gif") {
        it.write(intArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 0xff, 0xff, 0xff, 0x21, 0xf9, 4, 1, 0,
            0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b).map { b -> b.toByte() }.toByteArray())
    }

    private fun open(vararg data: MediaViewerData): Activity {
        FinAppEnv.setup(FinAppConfig.Builder().build(), true)
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opens at index 0, with downloads going under cacheDir/media.
        MediaViewerActivity.start(opener, "viewer", arrayListOf(*data), 0, app.cacheDir.absolutePath + "/media/")
        return Robolectric.buildActivity(MediaViewerActivity::class.java, shadowOf(opener).nextStartedActivity).setup().get()
    }

    /**
     * Up to 500 tries, 10 ms apart, about 5 seconds, before failing.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The pager adds each page it makes in front of the others, so the first page is the last child. */
    private fun page(activity: Activity, index: Int): View {
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        // With two pages, index 0 is child 1 and index 1 is child 0.
        return pager.getChildAt(pager.childCount - 1 - index)
    }

    private fun longPressAndSave(view: View) {
        view.performLongClick()
        // The long press shows a dialog of actions, and its save row is found by its text.
        val sheet = ShadowDialog.getLatestDialog()!!
        val rows = sheet.window!!.decorView.let { collectTexts(it) }
        // Either save label matches, so one helper serves both images and videos.
        rows.first { it.text == app.getString(R.string.fin_applet_save_image) || it.text == app.getString(R.string.fin_applet_save_video) }.performClick()
    }

    private fun collectTexts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun imagesAndGifsShowAndALongPressSavesTheGifIntoTheAlbum() {
        val activity = open(MediaViewerData(1, png.absolutePath, true), MediaViewerData(1, gif.absolutePath, true))
        // The indicator reads the current position plus one over the count.
        assertEquals("1/2", activity.findViewById<TextView>(R.id.tv_indicator)!!.text.toString())
        val first = page(activity, 0)
        val second = page(activity, 1)
        val gifView = second.findViewById<GifImageView>(R.id.imageGif)!!
        waitFor { gifView.visibility == View.VISIBLE && gifView.drawable != null }
        assertEquals(1, gifView.gifWidth)
        val image = first.findViewById<SubsamplingScaleTapImageView>(R.id.image)!!
        waitFor { image.sWidth == 30 }
        // The PNG page hides its GIF view and shows the tiled image view instead.
        assertEquals(View.GONE, first.findViewById<GifImageView>(R.id.imageGif)!!.visibility)

        val album = java.io.ByteArrayOutputStream()
        // Writes to this MediaStore image URI are captured in album, so the saved bytes can be
        // compared with the GIF file.
        shadowOf(app.contentResolver).registerOutputStream(android.net.Uri.parse("content://media/external_primary/images/media/1"), album)
        longPressAndSave(gifView)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Image saved into "))
        assertTrue(gif.readBytes().contentEquals(album.toByteArray()))

        // Moving the pager updates the indicator to 2/2.
        activity.findViewById<ViewPager>(R.id.view_pager)!!.currentItem = 1
        assertEquals("2/2", activity.findViewById<TextView>(R.id.tv_indicator)!!.text.toString())
    }

    @Test
    fun aVideoPlaysOnItsPageAndALongPressSavesTheDownloadedFile() {
        val url = "http://127.0.0.1:${server.address.port}/movie.mp4"
        // ShadowMediaPlayer plays only sources it has info for; this registers the URL with a 5000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
        // isAutoPlay makes the page start playing as soon as the player is ready.
        val activity = open(MediaViewerData(2, url, true).apply { isAutoPlay = true })
        val player = page(activity, 0).findViewById<VideoPlayer>(R.id.video_Player)!!
        waitFor { player.isPlaying() }

        longPressAndSave(player)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Video saved into "))
        // The video is downloaded again and saved as a single file in the app's external Movies
        // directory, holding the served bytes.
        val saved = app.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)!!.listFiles()!!.single()
        assertTrue(movie.contentEquals(saved.readBytes()))

        // The page that the pager drops releases its own player.
        val page = page(activity, 0)
        (page.parent as androidx.viewpager.widget.ViewPager).let { it.adapter!!.destroyItem(it, 0, page) }
        assertFalse(player.isPlaying())
    }

    @Test
    fun theViewerClosesWithoutMediaAndSavesNothingWithoutMenuOrScope() {
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        MediaViewerActivity.start(opener, "viewer", arrayListOf(), 0, app.cacheDir.absolutePath)
        // An empty media list closes the viewer at once.
        assertTrue(Robolectric.buildActivity(MediaViewerActivity::class.java, shadowOf(opener).nextStartedActivity).setup().get().isFinishing)

        // Built with false as its last argument, the page consumes the long press but opens no
        // sheet.
        val noMenu = open(MediaViewerData(1, gif.absolutePath, false))
        assertTrue(page(noMenu, 0).findViewById<GifImageView>(R.id.imageGif)!!.performLongClick())
        assertNull(ShadowDialog.getLatestDialog())

        // Recording a refusal of scope.writePhotosAlbum for applet "viewer" makes the later save
        // stop before writing, so no toast appears.
        AppletScopeManager(app, "viewer").authResultCallback("scope.writePhotosAlbum", false)
        val refused = open(MediaViewerData(1, gif.absolutePath, true))
        longPressAndSave(page(refused, 0).findViewById<GifImageView>(R.id.imageGif)!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
