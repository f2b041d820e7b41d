/*
 * Handles a WebView's requests to pick files. It stores the page's callback, then reads the
 * accepted MIME types and either opens the system content picker directly or shows a bottom sheet
 * offering album, photo or video. It then launches the chosen activity. When the result comes
 * back, it turns it into URIs for the stored callback. The two callback fields are the shared
 * state, and every path ends by delivering a value or calling cancelFilePathCallback. The host
 * activity must forward its onActivityResult here, because results arrive only through that
 * method.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.camera.capture.CaptureBuilder
import com.syvonix.lib.applet.media.camera.capture.CaptureResult
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File

internal class FinHTMLWebViewFilePicker(private val activity: Activity) {

    private companion object {
        private const val TAG = "FinHTMLWebViewFilePicker"
        /**
         * These request codes route results in onActivityResult, so they must not clash with other
         * request codes the host activity uses.
         */
        private const val REQ_CODE_FILE_CHOOSER = 1
        private const val REQ_CODE_TAKE_PHOTO = 2
        private const val REQ_CODE_TAKE_VIDEO = 3
    }

    /**
     * Pending single-URI callback set by openFileChooser.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    /**
     * Pending multi-URI callback set by onShowFileChooser; when both callbacks are set, the result
     * handlers answer this one first.
     */
    private var valueCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Answers whichever callback is pending with null, meaning nothing was chosen. Nulling the
     * field afterwards stops a later result from answering the same callback a second time.
     */
    private fun cancelFilePathCallback() {
        valueCallback?.onReceiveValue(null)
        valueCallback = null

        valueCallbackAboveL?.onReceiveValue(null)
        valueCallbackAboveL = null
    }

    private fun chooseFile(mimeTypes: Array<String>, allowMultiple: Boolean) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        when {
            mimeTypes.size > 1 -> {
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            mimeTypes.isNotEmpty() -> {
                intent.type = mimeTypes.first()
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            else -> {
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
            }
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

        // If no activity can handle the intent, startActivityForResult throws; the callback is
        // then cancelled so the page is not left waiting.
        try {
            activity.startActivityForResult(intent, REQ_CODE_FILE_CHOOSER)
        } catch (t: Throwable) {
            t.printStackTrace()
            cancelFilePathCallback()
        }
    }

    /**
     * Folder where camera captures are written: inside FinAppHomeActivity it comes from that
     * applet's config, otherwise a general temp folder.
     */
    private fun getTempDirPath(): String {
        val activity = activity
        return if (activity is FinAppHomeActivity) {
            AppletTempDirProvider.createByAppConfig(activity, activity.appHost.appConfig).dirForWrite.absolutePath
        } else {
            StorageUtil.getTempDir(activity).absolutePath
        }
    }

    private fun handleCameraResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            cancelFilePathCallback()
            return
        }

        val photo = CaptureResult.getPhoto(data)
        if (photo == null) {
            cancelFilePathCallback()
            return
        }

        val file = File(photo.path)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileUtils.getProviderUri(activity, file)
        } else {
            Uri.fromFile(file)
        }
        if (uri == null) {
            cancelFilePathCallback()
            return
        }

        if (valueCallbackAboveL != null) {
            valueCallbackAboveL?.onReceiveValue(arrayOf(uri))
            valueCallbackAboveL = null
        } else if (valueCallback != null) {
            valueCallback?.onReceiveValue(uri)
            valueCallback = null
        }
    }

    /**
     * result is computed only for the single-URI callback and stays null unless the picker
     * returned data with RESULT_OK.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val result = if (data != null && resultCode == Activity.RESULT_OK) data.data else null

        if (valueCallbackAboveL != null) {
            if (data != null) {
                val dataString = data.dataString
                val clipData = data.clipData

                var results: Array<Uri>? = null

                // A multi-select pick fills clipData; for three chosen files this makes an array
                // of three URIs.
                if (clipData != null) {
                    results = Array(clipData.itemCount) {
                        clipData.getItemAt(it).uri
                    }
                }

                // A non-null dataString replaces any clipData list with that single URI; if
                // neither is set, results stays null, which reports no selection.
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }

                valueCallbackAboveL?.onReceiveValue(results)
                valueCallbackAboveL = null
            }
        } else if (valueCallback != null) {
            valueCallback?.onReceiveValue(result)
            valueCallback = null
        }
    }

    private fun onFileChooser(acceptTypes: List<String?>?, allowMultiple: Boolean) {
        var hasImage = false
        var hasVideo = false
        acceptTypes?.forEach {
            when {
                it?.startsWith("image/") == true -> hasImage = true
                it?.startsWith("video/") == true -> hasVideo = true
            }
        }
        // Each action pairs a menu label with the code to run; its position in the list becomes
        // the menu item id.
        val albumAction = activity.getString(R.string.fin_applet_album) to {
            chooseFile(arrayOf("image/*", "video/*"), allowMultiple)
        }
        val takePhotoAction = activity.getString(R.string.fin_applet_take_photo) to {
            takePhoto()
        }
        val takeVideoAction = activity.getString(R.string.fin_applet_take_video) to {
            takeVideo()
        }
        when {
            hasImage && hasVideo -> {
                showBottomSheet(listOf(albumAction, takePhotoAction, takeVideoAction))
            }
            hasImage -> {
                showBottomSheet(listOf(
                        activity.getString(R.string.fin_applet_album) to { chooseFile(arrayOf("image/*"), allowMultiple) },
                        takePhotoAction
                ))
            }
            hasVideo -> {
                showBottomSheet(listOf(
                        activity.getString(R.string.fin_applet_album) to { chooseFile(arrayOf("video/*"), allowMultiple) },
                        takeVideoAction
                ))
            }
            else -> chooseFile(arrayOf("*/*"), allowMultiple)
        }
    }

    /**
     * Menu item ids are list indices, so onSheetItemSelected can index actions directly. Cancel is
     * appended last with id actions.size.
     */
    private fun showBottomSheet(actions: List<Pair<String, () -> Unit>>) {
        val menu: MutableList<BottomSheetMenuItem> = actions.mapIndexed { index, pair ->
            BottomSheetMenuItem(activity, index, pair.first, null)
        }.toMutableList()

        val textCancel = activity.getString(R.string.fin_applet_cancel)
        menu.add(BottomSheetMenuItem(activity, actions.size, textCancel, null))

        // The style config comes from FinAppEnv inside the applet home activity, otherwise from
        // FinAppClient, which may be null.
        val uiConfig = if (activity is FinAppHomeActivity) {
            FinAppEnv.finAppConfig.uiConfig
        } else {
            FinAppClient.finAppConfig?.uiConfig
        }
        val bottomSheetStyle = ThemeModeUtil.getBottomSheetStyle(uiConfig, activity)

        BottomSheet.Builder(activity, bottomSheetStyle)
                .setMenuItems(menu)
                .setListener(object : BottomSheetListener {

                    // Set once an action runs. The dismissal that follows must not cancel, because
                    // the callback is then waiting for the launched activity's result.
                    private var handled = false

                    override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                        if (!handled) {
                            cancelFilePathCallback()
                        }
                    }

                    override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                    }

                    override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, `object`: Any?) {
                        // Cancel is recognised by its title text rather than its id.
                        if (item.title.toString() == textCancel) {
                            cancelFilePathCallback()
                        } else {
                            // Ignores a second selection so only one activity is launched per
                            // request.
                            if (handled) {
                                return
                            }
                            actions[item.itemId].second.invoke()
                            handled = true
                        }
                    }

                })
                .show()
    }

    /**
     * Needs CAMERA. If the permission is refused, or permission requests are disabled, the request
     * is cancelled. A granted capture returns under REQ_CODE_TAKE_PHOTO.
     */
    private fun takePhoto() {
        val activity = activity
        activity.checkPermissions(
                arrayOf(Manifest.permission.CAMERA),
                granted = {
                    CaptureBuilder(activity)
                            .setCaptureType("IMAGE")
                            .setOutputDir(getTempDirPath())
                            .start(REQ_CODE_TAKE_PHOTO)
                },
                denied = {
                    cancelFilePathCallback()
                },
                disableRequestPermissions = {
                    cancelFilePathCallback()
                }
        )
    }

    /**
     * Same flow as takePhoto but also needs RECORD_AUDIO, and the capture returns under
     * REQ_CODE_TAKE_VIDEO.
     */
    private fun takeVideo() {
        val activity = activity
        activity.checkPermissions(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                granted = {
                    CaptureBuilder(activity)
                            .setCaptureType("VIDEO")
                            .setOutputDir(getTempDirPath())
                            .start(REQ_CODE_TAKE_VIDEO)
                },
                denied = {
                    cancelFilePathCallback()
                },
                disableRequestPermissions = {
                    cancelFilePathCallback()
                }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive while nothing is pending are ignored, such as those after a cancel.
        if (valueCallback == null && valueCallbackAboveL == null) {
            return
        }

        // A cancelled activity always answers the pending callback with null, whatever request it
        // came from.
        if (resultCode == Activity.RESULT_CANCELED) {
            cancelFilePathCallback()
            return
        }

        when (requestCode) {
            REQ_CODE_FILE_CHOOSER -> handleFileChooserResult(resultCode, data)
            REQ_CODE_TAKE_PHOTO -> handleCameraResult(resultCode, data)
            REQ_CODE_TAKE_VIDEO -> handleCameraResult(resultCode, data)
        }
    }

    /**
     * Returning true tells WebView this class owns the callback and will answer it;
     * MODE_OPEN_MULTIPLE turns on multi-select.
     */
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        valueCallbackAboveL = filePathCallback

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onFileChooser(fileChooserParams.acceptTypes?.toList(), fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        } else {
            onFileChooser(null, false)
        }

        return true
    }

    /**
     * Single-URI entry point: it passes its one accept type through and never allows multiple
     * selection.
     */
    fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String) {
        this.valueCallback = valueCallback
        onFileChooser(listOf(acceptType), false)
    }

}
