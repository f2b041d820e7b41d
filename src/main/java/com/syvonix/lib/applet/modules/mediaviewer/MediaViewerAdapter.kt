/*
 * Fills a ViewPager with one page per MediaViewerData entry. Type-2 entries are shown in a
 * VideoPlayer; every other entry becomes a zoomable still image or an animated GIF once
 * ImageLoader delivers its file. instantiateItem builds each page, makes a tap close the viewer
 * and makes a long press open a save menu. setPrimaryItem binds a video source only when that page
 * becomes the current one, and it first stops the player that was current before.
 * scaleAndDisplayImage reads the image bounds on a worker thread and derives the zoom limits and
 * rotation. Saving passes through AppletScopeManager pre-authorization and a runtime storage
 * permission check.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.viewpager.widget.PagerAdapter
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.lib.applet.externallib.subscaleview.SubsamplingScaleTapImageView
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.ext.ActivityHelper
import com.syvonix.lib.applet.modules.ext.ScreenUtil
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.media.IVideoPlayer
import com.syvonix.lib.applet.modules.media.VideoSource
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MediaType
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.utils.copyToAlbum
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList

/**
 * Page views are created from the list but keep no link back to it. The adapter's only shared
 * state is the last primary position, the last bound video player and the last shown bottom sheet,
 * and all pages use them.
 */
internal class MediaViewerAdapter(
    private val activity: MediaViewerActivity,
    private val appId: String,
    private val mediaViewerData: List<MediaViewerData>,
    mediaFileCacheDir: String
) : PagerAdapter() {

    /**
     * No separator is inserted before "video", so mediaFileCacheDir must already end with one. For
     * example, "/cache/media/" gives "/cache/media/video/".
     */
    private val videoFileCacheDir = mediaFileCacheDir + "video" + File.separator

    /**
     * Starts at -1 so that the first setPrimaryItem call, even for position 0, counts as a change.
     */
    private var mLatestPrimaryItemPosition = -1
    /**
     * Holds only one player: the one bound on the most recent video page to become primary. It is
     * stopped when the primary page changes.
     */
    private var mVideoPlayer: VideoPlayer? = null
    /**
     * Holds the most recently shown sheet. destroyItem dismisses it when any page is destroyed,
     * not only the page that opened it.
     */
    private var bottomSheet: BottomSheet? = null

    /**
     * obj is the View that instantiateItem returned. If that page has a player, it is released
     * before the view is detached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.findViewById<VideoPlayer>(R.id.video_Player)?.release()
        bottomSheet?.dismiss()
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return mediaViewerData.size
    }

    /**
     * Every page inflates the same layout, and the !! lookups require all four views in it.
     * Visibility decides which one shows. Video pages get no source here; setPrimaryItem attaches
     * it later.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = LayoutInflater.from(container.context).inflate(R.layout.fin_applet_item_midia_viewer, container, false)
        val imageView: SubsamplingScaleTapImageView = view.findViewById<SubsamplingScaleTapImageView>(R.id.image)!!
        val imageGif: GifImageView = view.findViewById<GifImageView>(R.id.imageGif)!!
        val videoPlayer: VideoPlayer = view.findViewById<VideoPlayer>(R.id.video_Player)!!
        val progress: ProgressBar = view.findViewById<ProgressBar>(R.id.progress)!!

        val mediaViewerData: MediaViewerData = mediaViewerData[position]

        // On the video path, long press on the player is the only gesture wired. Tap-to-close is
        // not set for it.
        if (mediaViewerData.type == 2) {
            imageView.apply {
                setZoomEnabled(false)
                visibility = View.GONE
            }
            imageGif.visibility = View.GONE

            videoPlayer.apply {
                visibility = View.VISIBLE
                setOnLongClickListener {
                    showBottomSheet(view, mediaViewerData)
                    true
                }
            }
        } else {
            // Zoom stays off until the load finishes, so the placeholder cannot be pinched. Both
            // success and failure turn it back on.
            imageView.apply {
                setZoomEnabled(false)
                visibility = View.VISIBLE
            }
            videoPlayer.visibility = View.GONE

            // A tap on either the GIF or the still view behaves like the back button and closes
            // the viewer.
            imageGif.setOnTapListener(object : GifImageView.OnTapListener {

                override fun onTap() {
                    activity.onBackPressed()
                }
            })

            imageView.setOnTapListener(object : SubsamplingScaleTapImageView.OnTapListener {

                override fun onTap() {
                    activity.onBackPressed()
                }
            })

            imageGif.setOnLongClickListener {
                showBottomSheet(view, mediaViewerData)
                true
            }

            imageView.setOnLongClickListener {
                showBottomSheet(view, mediaViewerData)
                true
            }

            // Sets a default cap. For a real file, scaleAndDisplayImage replaces it with a value
            // computed for that image.
            imageView.setMaxScale(PICTURE_MAX_SCALE)
            progress.visibility = View.VISIBLE
            // The callbacks may arrive off the main thread. Each one posts to the UI thread and
            // returns early if the activity is already destroyed, because the views belong to it.
            ImageLoader.get(activity).loadWithReferer(
                mediaViewerData.url,
                FinAppEnv.finContext?.finAppInfo,
                object : FileCallback {

                    override fun onLoadFailure() {
                        activity.runOnUiThread {
                            if (ActivityHelper.isActivityDestroyed(activity)) {
                                return@runOnUiThread
                            }

                            imageView.setZoomEnabled(true)
                            progress.visibility = View.GONE
                            // Passing a null file makes scaleAndDisplayImage show the load-failure
                            // drawable in place of the image.
                            scaleAndDisplayImage(imageView, null)
                        }
                    }

                    override fun onLoadSuccess(file: File) {
                        activity.runOnUiThread {
                            if (ActivityHelper.isActivityDestroyed(activity)) {
                                return@runOnUiThread
                            }

                            progress.visibility = View.GONE
                            // FileUtils.isGif checks these bytes to choose GIF or still image. In
                            // the GIF case the same array is passed straight to GifImageView.
                            val byteArray = file.readBytes()
                            if (FileUtils.isGif(byteArray)) {
                                imageView.visibility = View.GONE
                                imageGif.visibility = View.VISIBLE
                                imageGif.setGif(byteArray)
                                imageGif.start()
                            } else {
                                imageGif.visibility = View.GONE
                                imageView.visibility = View.VISIBLE
                                imageView.setZoomEnabled(true)
                                scaleAndDisplayImage(imageView, file)
                            }
                        }
                    }
                })
        }
        // Adds the page at index 0. ViewPager positions pages by its own layout, not by child
        // order.
        container.addView(view, 0)
        return view
    }

    /**
     * ViewPager calls this repeatedly for the same position, so the position guard runs the work
     * once per change. The previous player is stopped even when the new page is an image.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (mLatestPrimaryItemPosition != position) {
            mLatestPrimaryItemPosition = position
            mVideoPlayer?.stop()
            val mediaViewerData = mediaViewerData[position]
            // An entry with an empty URL still stops the previous player but binds nothing.
            // mVideoPlayer then keeps pointing at the stopped player.
            if (mediaViewerData.url.isNullOrEmpty()) {
                return
            }
            if (mediaViewerData.type == 2) {
                val videoPlayer = (obj as View).findViewById<VideoPlayer>(R.id.video_Player)!!
                // The player gets the shared video cache directory and then its source. Auto-play
                // comes from the entry, and the control button is shown while the location seek
                // bar is hidden.
                videoPlayer.videoFileCacheDir = videoFileCacheDir
                videoPlayer.setVideoSource(VideoSource("finapplet", mediaViewerData), mediaViewerData.isAutoPlay, showControlButton = true, hideLocationSeekBar = true)
                mVideoPlayer = videoPlayer
            }
        }
    }

    /**
     * Pages are identified by the View itself, because instantiateItem returns the inflated view
     * as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * A null file shows the failure drawable at once. Otherwise the bounds and scale limits are
     * computed on the thread pool, and the result reaches the view through onPostExecute on the
     * main thread.
     */
    internal fun scaleAndDisplayImage(imageView: SubsamplingScaleImageView, file: File?) {
        // BMP files, judged by their path, get tiling disabled before the source is set on the
        // view.
        fun loadOnSuccess(imageSource: ImageSource, imageViewState: ImageViewState?) {
            if (file?.absolutePath?.let { FileUtils.isBmpFile(it) } == true) {
                FLog.d("MediaViewerAdapter", "isBMP")
                imageSource.tilingDisabled()
            }
            imageView.setImage(imageSource, imageViewState)
        }

        // The source always carries the decoded dimensions. A state with scale and rotation is
        // built only when at least one dimension is positive; otherwise null is returned with the
        // source.
        fun optsToImageViewSourceAndState(file: File, opts: BitmapFactory.Options): Pair<ImageSource, ImageViewState?> {
            val width: Float = opts.outWidth.toFloat()
            val height: Float = opts.outHeight.toFloat()
            val imageViewSource: ImageSource = ImageSource.uri(FileUtils.getProviderUri(activity, file))
                .dimensions(width.toInt(), height.toInt())
            var imageViewState: ImageViewState? = null
            if (width > 0 || height > 0) {
                val screenWidth = ScreenUtil.screenWidth(activity).toFloat()
                val screenHeight = ScreenUtil.screenHeight(activity).toFloat()
                // Both ratios are height over width, so a larger value means a taller shape.
                val screenAspectRatio = screenHeight / screenWidth
                val aspectRatio = height / width

                val maxScale: Float
                val minScale: Float
                val scale: Float
                // Tall strips are fitted to screen width so they scroll vertically. Example: a
                // 1080x2340 screen and a 1000x3000 image give ratio 3.0 > 2.2, scale 1.08, max
                // 8×1.08 = 8.64, and min = min(1.08, 2340/3000 = 0.78) = 0.78.
                if (aspectRatio > PICTURE_ASPECT_RATIO_THRESHOLD) {
                    scale = screenWidth / width
                    // When scale ≤ 1 the image is larger than the fitted size. The max is then at
                    // least 1/scale, so an image at scale 0.5 gets max(8, 2) = 8.
                    maxScale = if (scale > 1) PICTURE_MAX_SCALE * scale else PICTURE_MAX_SCALE.coerceAtLeast(1 / scale)
                    minScale = scale.coerceAtMost(screenHeight / height)
                } else if (aspectRatio > screenAspectRatio) {
                    scale = screenHeight / height
                    maxScale = if (scale > 1) PICTURE_MAX_SCALE * scale else PICTURE_MAX_SCALE.coerceAtLeast(1 / scale)
                    minScale = scale
                } else {
                    scale = screenWidth / width
                    maxScale = if (scale > 1) (PICTURE_MAX_SCALE * scale).coerceAtLeast(screenHeight / height)
                    else PICTURE_MAX_SCALE.coerceAtLeast(1 / scale).coerceAtLeast(screenHeight / height)
                    minScale = scale
                }

                Log.d("MediaViewerAdapter", "bitmap : $width, $height, scale : $scale")
                imageView.apply {
                    setZoomEnabled(true)
                    setMaxScale(maxScale)
                    setMinScale(minScale)
                    // Double tap jumps straight to the computed maximum, not to an intermediate
                    // step.
                    setDoubleTapZoomScale(maxScale)
                }

                // The EXIF orientation is read from the file path on the worker thread. Tags other
                // than 3, 6 and 8, including flips and missing tags, get no rotation.
                val orientation = androidx.exifinterface.media.ExifInterface(file.absolutePath)
                    .getAttributeInt("Orientation", 1)
                // EXIF orientation to rotation degrees
                val degree = when (orientation) {
                    3 -> 180
                    6 -> 90
                    8 -> 270
                    else -> 0
                }
                // The initial state uses the fitted scale and passes the image origin as the
                // centre, so the view opens at the start of the image rather than its middle.
                imageViewState = ImageViewState(scale, PointF(0F, 0F), degree)
            }
            return imageViewSource to imageViewState
        }

        if (file == null) {
            imageView.setImage(ImageSource.resource(R.drawable.fin_applet_image_loading_fail))
            return
        }
        object : AsyncTask<Any, Void, Pair<ImageSource, ImageViewState?>>() {
            override fun doInBackground(vararg params: Any?): Pair<ImageSource, ImageViewState?> {
                // With inJustDecodeBounds, decodeStream only fills outWidth and outHeight and
                // allocates no pixels. If it runs out of memory, the call continues with unfilled
                // bounds, which yields a null state.
                var bitmapOpts = BitmapFactory.Options()
                bitmapOpts.inJustDecodeBounds = true
                try {
                    FileInputStream(file).use { BitmapFactory.decodeStream(it, null, bitmapOpts) }
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    System.gc()
                }
                // Runs on the worker thread, including the EXIF read and the scale setters on
                // imageView.
                return optsToImageViewSourceAndState(file, bitmapOpts)
            }

            /**
             * Runs on the main thread, where setImage is applied through loadOnSuccess.
             */
            override fun onPostExecute(result: Pair<ImageSource, ImageViewState?>?) {
                result?.apply {
                    loadOnSuccess(first, second)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Nothing is shown if the activity is destroyed or the entry's isShowMenu is false. The sheet
     * is kept in a field so destroyItem can dismiss it.
     */
    private fun showBottomSheet(view: View, viewerData: MediaViewerData) {
        if (ActivityHelper.isActivityDestroyed(activity)) {
            return
        }
        if (!viewerData.isShowMenu) return

        val menuItems = ArrayList<MenuItem>()
        val isVideo = viewerData.type == 2
        // Item id 0 is the save action, and its label depends on whether the entry is a video. Id
        // 1 is cancel and has no branch in the listener.
        val save =
            BottomSheetMenuItem(
                activity,
                0,
                activity.getString(if (isVideo) R.string.fin_applet_save_video else R.string.fin_applet_save_image),
                null
            )
        val cancel = BottomSheetMenuItem(activity, 1, activity.getString(R.string.fin_applet_cancel), null)
        menuItems.add(save)
        menuItems.add(cancel)
        // The sheet style comes from the app UI config together with the activity, and is passed
        // to the builder.
        val bottomSheetStyle = ThemeModeUtil.getBottomSheetStyle(FinAppEnv.finAppConfig.uiConfig, activity)
        val bottomSheet = BottomSheet.Builder(activity, bottomSheetStyle)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, o: Any?) {
                    if (menuItem.itemId == 0) {
                        saveMediaViewerData(view, viewerData)
                    }
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, o: Any?, i: Int) {

                }

                override fun onSheetShown(bottomSheet: BottomSheet, o: Any?) {

                }
            })
            .create()
        bottomSheet.show()
        this.bottomSheet = bottomSheet
    }

    /**
     * Type-2 entries save the file held by the page's player. All others download the image again
     * by URL and copy it.
     */
    private fun saveMediaViewerData(view: View, mediaViewerData: MediaViewerData) {
        if (mediaViewerData.type == 2) {
            saveVideo(view)
        } else {
            saveImage(mediaViewerData)
        }
    }

    /**
     * preRequestAuth runs first. A false result only reports the denial, with no toast. If it
     * passes, checkPermissions gets three callbacks: all granted, some denied (with the denied
     * list), and a final failure. Each one reports its outcome through authResultCallback.
     */
    private fun saveVideo(view: View) {
        val requestPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppletScopeManager(activity, appId).apply {
            preRequestAuth(*requestPermissions) { preAuth ->
                if (preAuth) {
                    ActivityHelper.checkPermissions(
                        activity, {
                            authResultCallback(true, *requestPermissions)
                            // The player is found on the long-pressed page's view rather than
                            // taken from mVideoPlayer, so the saved video always belongs to that
                            // page.
                            val mVideoPlayer = view.findViewById<VideoPlayer>(R.id.video_Player)!!
                            mVideoPlayer.getVideoFile(object : IVideoPlayer.VideoFileCallback {

                                override fun onFailure() {
                                    activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                }

                                override fun onSuccess(file: File) {
                                    // A content URI on Android N and later, a file URI before
                                    // that. The URI is used here only for the MIME lookup.
                                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        FileUtils.getProviderUri(activity, file)
                                    } else {
                                        Uri.fromFile(file)
                                    }
                                    val retriever = MediaMetadataRetriever().apply {
                                        setDataSource(file.absolutePath)
                                    }
                                    // The MIME type falls back in order: container metadata, then
                                    // the URI lookup, then "video/mp4". A candidate is kept only
                                    // if it starts with "video/".
                                    var mimeType: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                                    if (mimeType.isNullOrBlank() || !mimeType.startsWith("video/")) {
                                        mimeType = FileUtils.getMimeTypeFromUri(activity, uri)
                                    }
                                    if (mimeType.isNullOrBlank() || !mimeType.startsWith("video/")) {
                                        mimeType = "video/mp4"
                                    }
                                    // The target is the app's external Movies directory. A null or
                                    // missing directory shows the failure toast. The return inside
                                    // the inline apply exits onSuccess.
                                    activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.apply {
                                        if (!exists()) {
                                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                            return
                                        }

                                        // The new file name is the current time in milliseconds
                                        // plus the suffix taken from the source path, so saves a
                                        // millisecond apart do not collide.
                                        val moviePath = FileUtils.saveFile(
                                            activity,
                                            file,
                                            this,
                                            "${System.currentTimeMillis()}${FileUtils.getFileSuffix(file.absolutePath)}",
                                            mimeType
                                        )
                                        if (moviePath != null) {
                                            // The success toast names the parent directory of the
                                            // path that saveFile returned, not the full file path.
                                            val dir = File(moviePath).parent
                                            activity.toastOnUiThread(
                                                activity.getString(
                                                    R.string.fin_applet_saved_into_directory,
                                                    activity.getString(R.string.fin_applet_video),
                                                    dir
                                                )
                                            )
                                        } else {
                                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                        }
                                    } ?: activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                }
                            })

                        }, {
                            // it holds the denied permissions, so removing them from the request
                            // leaves the ones reported as granted on the next line.
                            val requestUnauthorizedSet = requestPermissions.subtract(it.toSet()).toTypedArray()
                            authResultCallback(true, *requestUnauthorizedSet) // granted permissions
                            authResultCallback(false, *it) // denied permissions
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        },
                        {
                            authResultCallback(false, *requestPermissions)
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        }
                    )
                } else {
                    authResultCallback(false, *requestPermissions)
                }
            }
        }
    }

    /**
     * Uses the same permission flow as saveVideo. The image is loaded again through ImageLoader by
     * URL and copied into the album under the product identification sub-directory.
     */
    private fun saveImage(mediaViewerData: MediaViewerData) {
        val requestPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppletScopeManager(activity, appId).apply {
            preRequestAuth(*requestPermissions) { preAuth ->
                if (preAuth) {
                    ActivityHelper.checkPermissions(
                        activity, {
                            authResultCallback(true, *requestPermissions)
                            ImageLoader.get(activity).loadWithReferer(
                                mediaViewerData.url,
                                FinAppEnv.finContext?.finAppInfo,
                                object : FileCallback {
                                    override fun onLoadFailure() {
                                        activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                    }

                                    override fun onLoadSuccess(file: File) {
                                        val imageUri = file.copyToAlbum(
                                            activity,
                                            MediaType.IMAGE,
                                            subDirectory = StorageUtil.getProductIdentification()
                                        )
                                        // A null URI from copyToAlbum counts as a failed save.
                                        // Otherwise the toast shows the path resolved from the
                                        // URI.
                                        if (imageUri != null) {
                                            activity.toastOnUiThread(
                                                activity.getString(
                                                    R.string.fin_applet_saved_into_directory,
                                                    activity.getString(R.string.fin_applet_image),
                                                    FileUtils.getPathFromUri(activity, imageUri)
                                                )
                                            )
                                        } else {
                                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                                        }
                                    }
                                })

                        }, {
                            val requestUnauthorizedSet = requestPermissions.subtract(it.toSet()).toTypedArray()
                            authResultCallback(true, *requestUnauthorizedSet) // granted permissions
                            authResultCallback(false, *it) // denied permissions
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        },
                        {
                            authResultCallback(false, *requestPermissions)
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        }
                    )
                } else {
                    authResultCallback(false, *requestPermissions)
                }
            }
        }
    }

    companion object {

        private const val LOG_TAG = "MediaViewerAdapter"

        /**
         * The default zoom cap and the multiplier for the per-image maximum in
         * scaleAndDisplayImage.
         */
        const val PICTURE_MAX_SCALE = 8F

        /**
         * Images whose height/width ratio exceeds this value are fitted to width, with the
         * fit-height scale as their minimum.
         */
        private const val PICTURE_ASPECT_RATIO_THRESHOLD = 2.2F
    }
}
