/*
 * Hosts a video surface, a danmu overlay and a controls view for a player session that is looked
 * up by app id, page id and player id on every access. bind stores the ids and registers listeners
 * on that session, and unbind captures a frame, removes those listeners and clears danmu state,
 * returning the frame so a later bind can show it as a thumbnail. Player state changes drive
 * keep-screen-on and pausing of danmu, while position updates dispatch the danmu timed within the
 * interval since the previous update, together with any queued user-sent items. In same-layer mode
 * the surface and controller stay invisible, and drawFrame paints danmu and controls onto a
 * supplied canvas. Screenshots pass a scope request and a storage permission request before being
 * saved to the album or to an app temp dir.
 */
package com.syvonix.lib.applet.media.video

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.danmu.DanmuDirection
import com.syvonix.lib.applet.media.video.danmu.factory.DanmuTextFactory
import com.syvonix.lib.applet.media.video.danmu.view.DanmuView
import com.syvonix.lib.applet.media.video.player.PlayerBase
import com.syvonix.lib.applet.media.video.player.PlayerSession
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.ensureDirExists
import com.syvonix.lib.applet.modules.ext.findActivity
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.modules.ext.orFalse
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.requestStoragePermission
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.utils.MediaAlbumSaver
import com.syvonix.lib.applet.utils.createTask

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.LinkedList

import org.json.JSONObject

/**
 * isSameLayer sets the initial visibility of the children and is passed on to the danmu view.
 */
class VideoPlayerView(
    private val host: Host,
    isSameLayer: Boolean
) : AbsVideoPlayer(host.activity), VideoView.SurfaceCallback {

    /**
     * Zero means no position has been seen yet. While the reported position stays 0, each update
     * is treated as the first one.
     */
    private var lastDanmuPosition: Int = 0
    private var fullScreen: Boolean = false
    private var sameLayer: Boolean = isSameLayer
    private val surfaceView = VideoView(context)
    private val renderView = DanmuView(context)
    private val controller = VideoControllerView(host)
    private val logView = TextView(context).apply {
        maxLines = 10
        textSize = 10f
        setBackgroundColor(0x40000000)
        setTextColor(-1)
        visibility = View.GONE
    }
    /**
     * printLog trims this to the 10 most recent lines.
     */
    private val logLines = LinkedList<String>()

    private val danmuManager = DanmuManager()
    /**
     * Each state code maps to one danmu action. Only state 4 keeps the screen on, so every other
     * state clears that flag. Codes not listed return without further effect.
     */
    private val playerStateListener = object : PlayerBase.OnPlayerStateListener {
        override fun onStateChanged(player: PlayerBase, state: Int) {
            setKeepScreenOn(state == 4)
            when (state) {
                3 -> {
                    options?.danmuList?.let {
                        danmuManager.setDanmuList(it)
                    }
                    // The video size is set on the surface here, once the state that also loads
                    // the danmu list is reached.
                    surfaceView.setVideoSize(player.getVideoWidth(), player.getVideoHeight())
                }
                4 -> {
                    danmuManager.resume()
                    renderView.controller?.resume()
                }
                5 -> {
                    danmuManager.pause()
                    renderView.controller?.pause()
                }
                7 -> renderView.controller?.clear()
                8 -> {
                    // On state 8 the listener removes itself and the position listener from the
                    // session. It then clears and releases the overlay controller, so no later
                    // danmu are drawn through it.
                    iPlayer?.removeOnStateChangedListener(this)
                    iPlayer?.removeOnPositionChangedListener(positionListener)
                    renderView.controller?.let {
                        it.clear()
                        it.release()
                    }
                }
                else -> return
            }
        }

    }

    /**
     * When the session reports the video ready, every danmu still on screen is removed.
     */
    private val completionListener =
        PlayerBase.OnVideoReadyListener {
            renderView.controller?.clear()
        }

    /**
     * sendDanmu queues items here. The next position update that passes the enabled/paused checks
     * shows them at once and moves them into the manager's time-ordered list.
     */
    private val pendingDanmu = LinkedList<DanmuItem>()
    private val positionListener = object : PlayerBase.OnPositionListener {
        override fun onPositionChanged(player: PlayerBase, position: Int, bufferedPercent: Int) {
            // The first update only records a starting point. Dispatching from 0 would replay
            // every danmu timed before the current position.
            if (lastDanmuPosition == 0) {
                FLog.d(TAG, "onPositionChanged lastDanmuPosition=0 position=$position")
                lastDanmuPosition = position
                return
            }
            //发送 大于等于上一个时间戳 小于当前时间戳区间的弹幕
            danmuManager.dispatchInRange(lastDanmuPosition, position) {
                for (i in it) {
                    setupDanmuView(i.text, i.colorValue)
                }
                // The queue is drained inside the callback, so items sent while danmu are disabled
                // or paused wait until dispatch runs again.
                FLog.d(TAG, "onPositionChanged myDanmuList.size=${pendingDanmu.size}")
                if (pendingDanmu.isNotEmpty()) {
                    while (pendingDanmu.isNotEmpty()) {
                        val item = pendingDanmu.removeAt(0)
                        setupDanmuView(item.text, item.colorValue)
                        danmuManager.insertSorted(item)
                    }
                }
            }
            // The position advances even when dispatchInRange returned early. Danmu whose time
            // passes while disabled or paused are therefore skipped rather than replayed later.
            lastDanmuPosition = position
        }
    }

    /**
     * During a frame capture the overlay is paused when beginCaptureFrameThenRender is true and
     * resumed when it is false. This only happens while the overlay counts as shown.
     */
    private val captureListener = object : PlayerBase.OnCaptureListener {
        override fun onCapture(player: PlayerBase, beginCaptureFrameThenRender: Boolean, bitmap: Bitmap?) {
            // This test is the same one isRenderVisible uses. In same-layer mode INVISIBLE counts
            // as shown, because the overlay is painted through drawFrame instead.
            if (sameLayer && renderView.visibility == INVISIBLE ||
                !sameLayer && renderView.visibility == VISIBLE
            ) {
                if (!beginCaptureFrameThenRender) {
                    renderView.controller?.resume()
                    danmuManager.resume()
                } else {
                    renderView.controller?.pause()
                    danmuManager.pause()
                }
            }
        }
    }

    private var pageId: Int = -1
    private var playerId: String = ""
    /**
     * The session is fetched afresh on each read. It is null before bind or when the service has
     * no matching entry, so each ?. call re-queries.
     */
    private val iPlayer: PlayerSession?
        get() {
            return PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)
        }
    /**
     * Read through the current session, so options are null whenever iPlayer is.
     */
    private val options: PlayerOptions?
        get() = iPlayer?.playerOptions()

    init {
        surfaceView.setOnSurfaceChange(this)
        renderView.setIsSameLayer(sameLayer)
        if (sameLayer) {
            surfaceView.visibility = INVISIBLE
            controller.visibility = INVISIBLE
            logView.visibility = GONE
        } else {
            setBackgroundColor(Color.BLACK)
            surfaceView.visibility = VISIBLE
            controller.visibility = VISIBLE
            logView.visibility = GONE
        }
        renderView.visibility = VISIBLE
        // FrameLayout draws children in insertion order: video at the bottom, danmu above it,
        // controls on top.
        addView(surfaceView, FrameLayout.LayoutParams(-1, -1))
        addView(renderView, FrameLayout.LayoutParams(-1, -1))
        addView(controller, FrameLayout.LayoutParams(-1, -1))
    }

    companion object {
        private const val TAG = "VideoPlayer"
    }

    override fun onSurfaceReady(surface: Surface) {
        iPlayer?.setSurface(surface)
    }

    /**
     * A retained session keeps its surface after this view's surface is released. Only
     * non-retained sessions are detached.
     */
    override fun onSurfaceReleased() {
        iPlayer?.takeIf { !it.isRetained() }?.let {
            it.setSurface(null)
        }
    }

    /**
     * The size arrives in pixels and is divided by the density to get dp. For example, 1080x1920
     * at density 3.0 gives 360x640. fullScreen is true only when the view's tag is the string
     * "FullscreenPlayer".
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {
        fullScreen = tag == "FullscreenPlayer"
        context?.let {
            val density = it.getDensity()
            val widthDp = (width / density).toInt()
            val heightDp = (height / density).toInt()
            FLog.d(TAG, "onVideoObjectfit $tag, $fullScreen, $widthDp, $heightDp")
            val params = JSONObject()
                .put("eventName", "onVideoObjectfit")
                .put("videoPlayerId", playerId)
                .put("fullScreen", fullScreen)
                .put("width", widthDp)
                .put("height", heightDp)
                .toString()
            host.currentPage()?.pageCore?.run {
                // The handler call is posted to the page core rather than made directly from this
                // callback.
                post {
                    subscribeHandler("custom_event_onVideoEvent", params)
                }
            }
        }
    }


    /**
     * Applies the same visibility sets as the two branches of init, without changing sameLayer.
     */
    fun setTransparentBackground(transparent: Boolean) {
        if (transparent) {
            background = null
            surfaceView.visibility = INVISIBLE
            controller.visibility = INVISIBLE
            logView.visibility = GONE
        } else {
            setBackgroundColor(Color.BLACK)
            surfaceView.visibility = VISIBLE
            controller.visibility = VISIBLE
            logView.visibility = GONE
        }
    }

    fun getController(): VideoControllerView = controller

    fun getPageId() = pageId

    fun getPlayerId() = playerId

    /**
     * The frame is captured before any listener is removed or state cleared, so the returned
     * bitmap reflects what was showing.
     */
    fun unbind(): Bitmap? {
        val bitmap = surfaceView.captureFrame()
        iPlayer?.removeOnStateChangedListener(playerStateListener)
        iPlayer?.removeOnPositionChangedListener(positionListener)
        iPlayer?.removeOnCaptureListener(captureListener)
        iPlayer?.removeOnVideoReadyListener(completionListener)
        controller.releaseResources()
        renderView.controller?.clear()
        danmuManager.clear()
        printLog("unbind pageId($pageId)-playerId($playerId)")
        return bitmap
    }

    fun reloadDanmu() {
        options?.danmuList?.let {
            danmuManager.setDanmuList(it)
        }
    }

    /**
     * A non-retained session is released and destroyed when the view leaves the window, and if it
     * is the picture-in-picture session it is also flagged and stopped. A retained session only
     * drops its reference to this view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        iPlayer?.run {
            if (!isRetained()) {
                release()
                destroy()

                if (this == PlayerWindowManager.videoPlayerInPipMode) {
                    setPipReleased(true)
                    stop()
                }
            } else {
                setPlayerView(null)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * The enabled flag gates dispatchInRange. Disabling also hides the overlay with GONE. Enabling
     * starts the overlay controller only outside same-layer mode.
     */
    fun setDanmuEnable(enable: Boolean) {
        danmuManager.setEnabled(enable)
        renderView.controller?.clear()
        renderView.visibility = if (enable) {
            if (sameLayer) INVISIBLE else VISIBLE
        } else {
            View.GONE
        }
        if (enable && !sameLayer) {
            renderView.controller?.start()
        }
    }

    /**
     * Only the flag changes: children's visibility and the danmu view's own same-layer setting
     * keep their earlier values.
     */
    fun setSameLayer(s: Boolean) {
        sameLayer = s
    }

    fun isRenderVisible(): Boolean {
        return if (sameLayer) renderView.visibility == INVISIBLE else renderView.visibility == VISIBLE
    }

    fun isBound(): Boolean {
        return playerId.isNotEmpty()
    }

    fun isSameLayer() = sameLayer

    fun getControllerView(): VideoControllerView = controller

    internal fun getSurfaceView(): VideoView {
        return surfaceView
    }

    /**
     * Pauses when the state is 4, or when autoplay is on and the state is below 4 (a null state
     * counts as 0). For example, state 2 with autoplay pauses, while state 5 does not. The flag
     * lets onPageResume restart playback.
     */
    fun onPagePause() {
        if (options?.autoPauseIfNavigate.orFalse()) {
            if (iPlayer?.playbackState() != 4) {
                if (options?.autoplay != true) {
                    return
                }
                if ((iPlayer?.playbackState() ?: 0) >= 4) {
                    return
                }
            }
            FLog.d(TAG, "onPagePause")
            iPlayer?.pause()
            iPlayer?.putFlag("autoPlayIfResume", true)
        }
    }

    /**
     * Restarts only if the pause flag is set and the session was playing or autoplay is on. The
     * flag is cleared only on restart, so otherwise it survives to the next resume.
     */
    fun onPageResume() {
        if (!isBound()) {
            return
        }
        if (iPlayer?.getFlag("autoPlayIfResume") == true) {
            if (iPlayer?.wasPlaying() == true || options?.autoplay == true) {
                iPlayer?.start(false)
                iPlayer?.putFlag("autoPlayIfResume", false)
            }
        }
    }

    fun isVslideGestureEnabled(): Boolean {
        return options?.vslideGesture == true
    }

    /**
     * While the on-screen log is GONE, lines go to FLog only and are not kept.
     */
    fun printLog(log: String) {
        if (logView.visibility == View.GONE) {
            FLog.d(TAG, "printLog: $log")
            return
        }
        logLines.add(log)
        while (logLines.size > 10) {
            logLines.removeAt(0)
        }
        logView.text = logLines.joinToString("\n")
    }

    /**
     * The ids must be stored first, since iPlayer and options resolve through them. The danmu list
     * and fit mode are read from the options before the listeners are added.
     */
    fun bind(pageId: Int, playerId: String, bitmap: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        controller.showThumbnail(this, bitmap)
        options?.run {
            danmuList?.let {
                danmuManager.setDanmuList(it)
            }
            surfaceView.setObjectFitMode(fitMode)
            controller.setObjectFitMode(fitMode)
        }
        iPlayer?.addOnStateChangedListener(playerStateListener)
        iPlayer?.addOnPositionChangedListener(positionListener)
        iPlayer?.addOnCaptureListener(captureListener)
        iPlayer?.addOnVideoReadyListener(completionListener)
        printLog("bind ${iPlayer?.playerType()}($pageId - $playerId) tag=$tag")
    }

    /**
     * Does nothing if no frame can be captured. The last callback argument is true for the app-dir
     * copy and false for the album copy.
     */
    fun saveScreenshot(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        val bitmap = surfaceView.captureFrame()
        if (bitmap != null) {
            val saveToAppDir = {
                val dir = AppletTempDirProvider.createByAppConfig(context, host.appConfig).dirForWrite
                val file = File(dir, "${System.currentTimeMillis()}.jpg")
                createTask {
                        // createTask runs this block, and its result, the file, is handed to
                        // setOnSuccess.
                        file.parentFile.ensureDirExists()
                        // JPEG at quality 75, the same setting used by the other save paths.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, FileOutputStream(file))
                        file
                    }
                    .setOnSuccess {
                        // The file is exposed through the app's FileProvider, so the callback
                        // receives a content Uri rather than a file path.
                        val uri = FinAppletFileProvider.getFileUri(context, it)
                        callback(bitmap, file, uri, bitmap.width, bitmap.height, true)
                    }
                    .start()
            }

            val saveToMediaStore = { appName: String, fileName: String ->
                val ts = System.currentTimeMillis() / 1000
                val values = ContentValues().apply {
                    put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + appName)
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                    put(MediaStore.Images.Media.DATE_ADDED, ts)
                    put(MediaStore.Images.Media.DATE_MODIFIED, ts)
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                val stream = context.contentResolver.openOutputStream(uri)!!
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                uri
            }

            val saveToFile = { f: File ->
                f.parentFile?.let { it.ensureDirExists() }
                val stream = FileOutputStream(f)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                stream.close()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FinAppletFileProvider.getFileUri(context, f)
                } else {
                    Uri.fromFile(f)
                }
            }

            val captureAndScan = {
                createTask {
                        // The folder name is the app label from its resource, with a fallback to
                        // the PackageManager label if that lookup throws.
                        val labelRes = context.applicationInfo.labelRes
                        val fileName = try {
                            context.getString(labelRes)
                        } catch (ignored: Throwable) {
                            val packageManager = context.packageManager
                            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                            packageManager.getApplicationLabel(applicationInfo).toString() ?: "ScreenShots"
                        }
                        val appDir = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            fileName
                        )
                        val outFile = File(appDir, "${System.currentTimeMillis()}.jpg")

                        val uri =
                            MediaAlbumSaver.saveBitmapToAlbum(bitmap, context, "${System.currentTimeMillis()}.jpg",
                                Environment.DIRECTORY_PICTURES, fileName, 0
                                )
                        // A media-scanner broadcast is sent with the Uri returned by the album
                        // saver.
                        context.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            MediaScannerConnection.scanFile(
                                context, arrayOf(outFile.absolutePath),
                                arrayOf("image/jpeg")) { _, _ -> }
                        }
                        // The pair goes to setOnSuccess. There, the callback is invoked only when
                        // the Uri is non-null; otherwise the case is just logged.
                        Pair(outFile, uri)
                    }
                    .setOnSuccess { (file, uri) ->
                        if(uri != null) {
                            callback(bitmap, file, uri, bitmap.width, bitmap.height, false)
                        } else {
                            FLog.d(TAG, "capture onError uri is null")
                        }
                    }
                    .setOnError { FLog.d(TAG, "capture onError $it") }
                    .start()
            }

            // The photo-album scope is requested first, and storage permission only after it is
            // granted.
            val request = ScopeRequest()
            request.addScope("scope.writePhotosAlbum")
            val appletScopeManager = AppletScopeManager(context, host.appId)
            // Under an accepted scope, the first permission callback saves to the album and the
            // second saves to the app dir. The third only reports a false auth result, so no file
            // is written.
            appletScopeManager.requestScope(host, request, { result ->
                if (result) {
                    (context.findActivity() as Activity).requestStoragePermission({
                        appletScopeManager.authResultCallback("scope.writePhotosAlbum", true)
                        captureAndScan()
                    }, {
                        appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                        saveToAppDir()
                    }, {
                        appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                    })
                } else {
                    appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                }
            })
        }
    }

    /**
     * The callback is handed to the surface view's runWhenSurfaceReady.
     */
    fun addSurfaceCallback(callback: (Surface) -> Unit) {
        surfaceView.runWhenSurfaceReady(callback)
    }

    /**
     * Without an overlay controller the danmu is dropped silently. Otherwise each one becomes a
     * bold 20sp TextView moving right to left.
     */
    private fun setupDanmuView(danmuText: String, danmuColor: Int) {
        if (renderView.controller != null) {
            renderView.controller?.run {
                setDirection(DanmuDirection.RIGHT_LEFT)
                addDanmu(DanmuTextFactory {
                    TextView(this@VideoPlayerView.context).apply {
                        setTextColor(danmuColor)
                        textSize = 20f
                        typeface = Typeface.DEFAULT_BOLD
                        text = danmuText
                    }
                })
            }
        }
    }

    /**
     * The item is timed at the session's current position, or 0 with no session. It is only
     * queued; positionListener displays it.
     */
    fun sendDanmu(text: String, color: String) {
        FLog.d(TAG, "sendDanmu text=$text color=$color emiter.isActive=${danmuManager.isEnabled()}")
        // Stored in milliseconds, the unit dispatchInRange compares with player positions.
        val item = DanmuItem(iPlayer?.currentPosition.orZero(), text, color)
        pendingDanmu.add(item)
    }

    /**
     * The danmu overlay is drawn only when it counts as shown, and the controls are always drawn
     * after it, on top.
     */
    fun drawFrame(canvas: Canvas, source: Surface?) {
        if (isRenderVisible()) {
            renderView.setSurface(source)
            renderView.controller?.draw(canvas)
        }
        controller.draw(canvas)
    }

    /**
     * Holds the danmu timeline. enabled starts false, so nothing is dispatched until
     * setDanmuEnable(true). setDanmuList copies the list in the order given, and insertSorted
     * relies on that order being by timeInMills.
     */
    private class DanmuManager {
        private val items = ArrayList<DanmuItem>()
        private var enabled = false
        private var paused = false
        fun clear() {
            items.clear()
        }

        /**
         * Binary search for the slot after items with time less than or equal to the new one. For
         * example, with times [100, 200, 300] and new 250, start 0 and end 2 give middle 1. Since
         * 200 <= 250 < 300, it returns 2, giving [100, 200, 250, 300].
         */
        fun insertSorted(danmuItem: DanmuItem) {

            fun search(dmItem: DanmuItem, start: Int, end: Int): Int {
                // An empty list yields -1, which the caller turns into a plain append.
                if (items.isEmpty()) {
                    return -1
                }

                if (items.size == 1) {
                    // With one item, an equal time goes after it (index 1).
                    return if (dmItem.timeInMills >= items[0].timeInMills) 1 else 0

                }

                if (end - start == 1) {
                    return end
                }

                val middleIndex = (end + start) / 2
                val left = items[middleIndex]
                val right = items[middleIndex + 1]
                if (left.timeInMills <= dmItem.timeInMills && right.timeInMills > dmItem.timeInMills) {
                    return middleIndex + 1
                }

                if (danmuItem.timeInMills < left.timeInMills) {
                    return search(dmItem, start, middleIndex)
                } else {
                    return search(dmItem, middleIndex, end)
                }
            }
            // The search is given inclusive bounds, from the first index to the last.
            val index = search(danmuItem, 0, items.size - 1)
            if (index < 0) {
                items.add(danmuItem)
            } else {
                items.add(index, danmuItem)
            }
        }

        fun setDanmuList(list: List<DanmuItem>) {
            items.clear()
            items.addAll(list)
        }

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun isEnabled(): Boolean {
            return enabled
        }

        fun pause() {
            paused = true
        }

        fun resume() {
            paused = false
        }

        /**
         * Does not invoke the callback at all when disabled or paused. Each call scans every item.
         */
        fun dispatchInRange(
            start: Int,
            end: Int,
            callback: (List<DanmuItem>) -> Unit
        ) {
            if (!enabled) {
                return
            }
            if (paused) {
                return
            }
            val list = ArrayList<DanmuItem>()
            for (i in items) {
                // The interval is half-open: with start 1000 and end 1250, items at 1000 and 1249
                // are dispatched, but 1250 waits for the next update.
                if (!(start > i.timeInMills || end <= i.timeInMills)) {
                    list.add(i)
                }
            }
            callback(list)
        }
    }
}
