/*
 * Hosts a TextureView for video output and sizes it to an object-fit mode. SurfaceListener feeds
 * surface creation and destruction into onSurfaceAvailable and release. These store or clear the
 * Surface, run a callback queued by runWhenSurfaceReady and notify the SurfaceCallback.
 * handleFitMode needs both a video size from setVideoSize and a measured view, and it re-runs on
 * size, visibility, mode and surface changes. captureFrame grabs the current frame.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

internal class VideoView(context: Context) : FrameLayout(context) {

    private val textureView = TextureView(context)
    /**
     * Set only between onSurfaceAvailable and release; captureFrame and runWhenSurfaceReady depend
     * on it.
     */
    private var surface: Surface? = null
    private var surfaceCallback: SurfaceCallback? = null
    private var pendingCallback: ((Surface) -> Unit)? = null

    /**
     * Holds contain, fill or cover; setObjectFitMode maps anything else to contain.
     */
    private var fitMode = "contain"

    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * In cover mode, -1 skips resizing, and 90 or -90 take the rotated branch.
     */
    private var rotation = 0

    private val rotated = AtomicBoolean(false)

    init {
        FLog.d(TAG, "init this.hashcode=${this.hashCode()}")
        setBackgroundColor(Color.BLACK)
        textureView.surfaceTextureListener = SurfaceListener(this)
        val lp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(textureView, lp)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        FLog.d(TAG, "onSizeChanged w=$w h=$h")
        // The fit is re-run 100 ms later and reads the view size as it is then.
        postDelayed({ handleFitMode() }, 100L)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // onVisibilityChanged also fires for ancestors; only this view becoming visible triggers a
        // re-fit.
        if (this == changedView && visibility == View.VISIBLE) {
            FLog.d(TAG, "onVisibilityChanged")
            handleFitMode()
        }
    }

    fun setCurrentRotation(rotation: Int) {
        this.rotation = rotation
        when (rotation) {
            90, -90 -> rotated.set(true)
            else -> rotated.set(false)
        }
    }

    fun setObjectFitMode(fitMode: String) {
        FLog.d(TAG, "setFitMode($fitMode) this.fitMode=${this.fitMode}")
        // Empty or unchanged modes return without re-fitting.
        if (fitMode.isEmpty()) return
        if (this.fitMode == fitMode) return
        if (fitMode == "contain" || fitMode == "fill" || fitMode == "cover") {
            this.fitMode = fitMode
        } else {
            this.fitMode = "contain"
        }
        handleFitMode()
    }

    fun setOnSurfaceChange(callback: SurfaceCallback) {
        this.surfaceCallback = callback
    }

    fun setVideoSize(width: Int, height: Int) {
        this.videoWidth = width
        this.videoHeight = height
        handleFitMode()
    }

    /**
     * Drops any queued runWhenSurfaceReady callback as well, so that callback will not run on the
     * next surface.
     */
    fun release() {
        this.surface = null
        this.pendingCallback = null
        surfaceCallback?.onSurfaceReleased()
    }

    private object PixelCopyListener : PixelCopy.OnPixelCopyFinishedListener {
        override fun onPixelCopyFinished(copyResult: Int) {
            FLog.d(TAG, "onPixelCopyFinished $copyResult")
        }
    }

    fun runWhenSurfaceReady(callback: (Surface) -> Unit) {
        val surface = this.surface
        if (surface == null) {
            // Only one callback waits; a later call before the surface arrives replaces this one.
            this.pendingCallback = callback
        } else {
            callback.invoke(surface)
        }
    }

    /**
     * Returns null without a valid surface. TextureView.bitmap is tried first. Only on API 24 and
     * up does a null there fall back to PixelCopy, sized to the texture view or, if that is
     * unmeasured, to the video.
     */
    fun captureFrame(): Bitmap? {
        return this.surface?.takeIf { it.isValid }?.let { surface ->
            var bitmap: Bitmap? = textureView.bitmap
            if (bitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    var width = textureView.width
                    var height = textureView.height
                    if (width <= 0 || height <= 0) {
                        width = videoWidth
                        height = videoHeight
                    }
                    FLog.d(TAG, "capture $width, $height")
                    if (width > 0 && height > 0) {
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                        // PixelCopy fills the bitmap asynchronously and answers on the capture
                        // thread, so the frame is returned only once the copy has succeeded.
                        val copied = CountDownLatch(1)
                        // The latch's countDown and await order this write before the read below,
                        // even though the callback runs on the copyHandler thread.
                        var copyResult = PixelCopy.ERROR_UNKNOWN
                        PixelCopy.request(surface, bitmap, { result ->
                            PixelCopyListener.onPixelCopyFinished(result)
                            copyResult = result
                            copied.countDown()
                        }, copyHandler)
                        // A timeout after 1 s or any non-success result discards the bitmap.
                        // Calling this on the VideoCapture thread itself would block its own
                        // callback until the timeout.
                        if (!copied.await(1L, TimeUnit.SECONDS) || copyResult != PixelCopy.SUCCESS) bitmap = null
                    }
                } catch (t: Exception) {
                    t.printStackTrace()
                    return null
                }
            }
            bitmap
        }
    }

    /**
     * Computes the texture size for the fit mode and posts it to the TextureView's layout params;
     * the centered gravity places the result. It does nothing until both the video size and this
     * view's size are positive.
     */
    internal fun handleFitMode() {
        if (videoWidth <= 0 || videoHeight <= 0) {
            FLog.d(TAG, "handleFitMode fail setVideoSize not called")
            return
        }
        val totalWidth = width
        val totalHeight = height
        if (totalWidth <= 0 || totalHeight <= 0) {
            FLog.d(TAG, "handleFitMode fail not measure")
            return
        }
        // Cover resizes only when the video and the view share an orientation. A portrait video in
        // a landscape view, the reverse, or rotation -1 keeps the current texture size and skips
        // the size callback.
        if (fitMode == "cover") {
            if (rotation == -1) {
                return
            }
            if (videoWidth / videoHeight.toFloat() < 1F && totalWidth / totalHeight.toFloat() > 1F) { //竖屏视频横显
                return
            }
            if (videoHeight / videoWidth.toFloat() < 1F && totalHeight / totalWidth.toFloat() > 1F) { //横屏视频竖显
                return
            }
        }
        val size = when (fitMode) {
            "fill" -> {
                // Fill stretches to the whole view, ignoring aspect ratio.
                totalWidth to totalHeight
            }
            "cover" -> {
                var width = videoWidth
                var height = videoHeight
                val ratio = height / width.toFloat()
                when {
                    // A landscape or square source has its sides swapped, and the scaled result is
                    // then clamped to the view.
                    rotation == 90 || rotation == -90 -> {
                        // 横向使用较长的一边
                        if(ratio <= 1) {
                            width = videoHeight
                            height = videoWidth
                        }
                        val scale = max(totalWidth/height.toFloat(), totalHeight/width.toFloat())
                        (height * scale).toInt().coerceAtMost(totalWidth) to (width * scale).toInt().coerceAtMost(totalHeight)
                    }
                    else -> {
                        // Example: a view of 1920x1080 with a video of 1440x1080 gives scale
                        // max(1.333, 1) = 1.333 and a 1920x1440 texture that overflows the view's
                        // height.
                        val scale = max(
                            totalWidth / width.toFloat(),
                            totalHeight / height.toFloat()
                        )
                        (width * scale).toInt() to (height * scale).toInt()
                    }
                }
            }
            else -> {
                // Contain, the default: a view of 1080x1920 with a video of 1920x1080 gives scale
                // min(0.5625, 1.778) = 0.5625 and a 1080x607 texture.
                val scale = min(
                    totalWidth / videoWidth.toFloat(),
                    totalHeight / videoHeight.toFloat()
                )
                (videoWidth * scale).toInt() to (videoHeight * scale).toInt()
            }
        }
        val newWidth = size.first
        val newHeight = size.second
        // The layout change is posted and is skipped when the size already matches, but the
        // callback below reports the computed size on every call that gets this far.
        if (textureView.width != newWidth || textureView.height != newHeight) {
            textureView.post {
                val lp = textureView.layoutParams as LayoutParams
                lp.width = newWidth
                lp.height = newHeight
                textureView.layoutParams = lp
            }
        }
        surfaceCallback?.onVideoSizeChanged(newWidth, newHeight)
    }

    fun onSurfaceAvailable(surface: Surface) {
        this.surface = surface
        // A queued callback runs before the fit and before the SurfaceCallback notification.
        pendingCallback?.invoke(surface)
        pendingCallback = null
        handleFitMode()
        surfaceCallback?.onSurfaceReady(surface)
    }

    interface SurfaceCallback {
        fun onSurfaceReady(surface: Surface)
        fun onSurfaceReleased()
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    companion object {

        private const val TAG = "VideoView"

        /**
         * One shared thread, started on the first capture, receives every PixelCopy result so the
         * calling thread can wait on the latch.
         */
        private val copyHandler by lazy { Handler(HandlerThread("VideoCapture").apply { start() }.looper) }

    }

}
