/*
 * Shows a local document inside the activity with a TbsReaderView, falling back to an external
 * viewer through an ACTION_VIEW intent. onCreate starts initTbsReader; once the reader view is
 * initialised, openDocumentFromIntent attaches it and opens the file named by the "filePath" and
 * "fileExt" extras. openFileWithTbs copies the file into cacheDir before handing it to the reader,
 * or passes it to openWithSystemApp when preOpen rejects the extension. Reader callbacks that pass
 * the checks in onCallBackAction also lead to the system app through openDocumentIfValid.
 */
package com.syvonix.lib.applet.modules.documentviewer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.file.FileTypeUtils
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.ext.getFileNameNoSuffix
import com.syvonix.lib.applet.modules.ext.getFileSuffix
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.modules.tbs.TbsInitializer
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.OrientationUtil
import com.tencent.smtt.sdk.TbsReaderView
import java.io.File

@Deprecated("")
class DocumentViewerActivity : SwipeBackActivity(), TbsReaderView.ReaderCallback {

    companion object {
        private val fileDownloader by lazy {
            FileDownloader()
        }
    }

    private val tbsInitializerLazy = lazy {
        TbsInitializer(this)
    }
    private val tbsReaderViewLazy = lazy {
        TbsReaderView(this, this)
    }

    private val tbsInitializer: TbsInitializer
        get() = tbsInitializerLazy.value

    private val tbsReaderView: TbsReaderView
        get() = tbsReaderViewLazy.value

    /**
     * Counts initTbsReader calls. With the check against 3 in onDownloadFinish, attempts 1 and 2
     * schedule a retry after 2000 ms when the download fails, and a failed attempt 3 shows the
     * final failure text.
     */
    private var retryCount = 0
    /**
     * True once the reader view sits in flContent, so later opens skip addView; a View that
     * already has a parent cannot be added again.
     */
    private var viewAdded = false

    override fun onCallBackAction(p0: Int?, p1: Any?, p2: Any?) {
        FLog.d(
            "",
            "openDocument , onCallBackAction p0:$p0,p1:$p1,p2:,$p2"
        )
        // Acts only when p0 is 19 and p1 is a positive Int, or when p2 is a Bundle holding an
        // "errcode" key; every other callback is just logged.
        if (p0 != null && 19 == p0 && p1 is Int && p1 > 0) {
            openDocumentIfValid()
        } else if (p2 is Bundle) {
            if (p2.containsKey("errcode")) {
                openDocumentIfValid()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_document_viewer)
        initTbsReader()
    }

    override fun onDestroy() {
        super.onDestroy()
        tbsReaderView.onStop()
    }

    /**
     * Builds the cache file name from the path's suffix and the chosen extension. A path with no
     * suffix and fileExt "pdf" gives the getFileNameNoSuffix result followed by ".pdf". When the
     * two match, the path is used as is; when they differ, the suffix text in the path is first
     * replaced by fileExt.
     */
    private fun resolveFileName(filePath: String, fileExt: String): String {
        var fileName = ""
        val suffix = filePath.getFileSuffix() ?: ""
        if (suffix.isEmpty() && fileExt.isNotEmpty()) {
            fileName = filePath.getFileNameNoSuffix() + "." + fileExt
        } else if (suffix.isNotEmpty() && fileExt.isEmpty()) {
            fileName = filePath.getFileNameNoSuffix() ?: ""
        } else if (suffix.isNotEmpty() && fileExt.isNotEmpty()) {
            fileName = if (suffix == fileExt) {
                filePath.getFileNameNoSuffix() ?: ""
            } else {
                val newPath = filePath.replace(suffix, fileExt)
                newPath.getFileNameNoSuffix() ?: ""
            }
        } else {
            fileName = filePath.getFileNameNoSuffix() ?: ""
        }
        return fileName
    }

    private fun openDocumentFromIntent() {
        if (viewAdded) {
            // Both extras are required: the !! throws if either one is missing from the intent.
            val filePath = intent.getStringExtra("filePath")!!
            val fileExt = intent.getStringExtra("fileExt")!!
            openFileWithTbs(filePath, fileExt)
        } else {
            viewAdded = true
            val flContent = findViewById<FrameLayout>(R.id.flContent)
            flContent.addView(tbsReaderView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            val filePath = intent.getStringExtra("filePath")!!
            val fileExt = intent.getStringExtra("fileExt")!!
            openFileWithTbs(filePath, fileExt)
        }
    }

    /**
     * Each call counts as one attempt. Every UI update inside the callbacks is wrapped in
     * runOnUiThread so that it happens on the main thread.
     */
    private fun initTbsReader() {
        retryCount += 1
        tbsInitializer.init(
            FinAppEnv.finAppConfig,
            object : TbsInitializer.Callback {
                override fun onViewInitFinished(result: Boolean) {
                    runOnUiThread {
                        val tvDownloadingTbs = findViewById<TextView>(R.id.tvDownloadingTbs)
                        if (result) {
                            tvDownloadingTbs.visibility = View.GONE
                            openDocumentFromIntent()
                        } else {
                            tvDownloadingTbs.text = getString(R.string.fin_applet_init_tbs_plugin_failed)
                        }
                    }
                }

                override fun onDownloadFinish(success: Boolean) {
                    runOnUiThread {
                        if (!success) {
                            if (retryCount < 3) {
                                findViewById<TextView>(R.id.tvDownloadingTbs).text =
                                    getString(R.string.fin_applet_download_tbs_plugin_failed_with_retry, 2)
                                findViewById<TextView>(R.id.tvDownloadingTbs).postDelayed(
                                    {
                                        initTbsReader()
                                    },
                                    2000
                                )
                            } else {
                                findViewById<TextView>(R.id.tvDownloadingTbs).text =
                                    getString(R.string.fin_applet_download_tbs_plugin_failed)
                            }
                        }
                    }
                }

                override fun onDownloadProgress(progress: Int) {
                    runOnUiThread {
                        // Progress is clamped to 100 before it is formatted into the status text.
                        findViewById<TextView>(R.id.tvDownloadingTbs).text =
                            getString(R.string.fin_applet_downloading_tbs_plugin, Math.min(progress, 100))
                    }
                }

                override fun onTbsDisabled() {
                    runOnUiThread {
                        findViewById<TextView>(R.id.tvDownloadingTbs).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvDownloadingTbs).text =
                            getString(R.string.fin_applet_tbs_plugin_is_disabled)
                    }
                }

                override fun onCoreInitFinished() {
                }
            }
        )
    }

    private fun openWithSystemApp(filePath: String, fileExt: String?, ignoreMimeType: Boolean = true) {
        val file = File(filePath)
        val intent = Intent(Intent.ACTION_VIEW)
        val realExt = FileTypeUtils.getFileExtension(filePath)
        // Appends the extension detected by FileTypeUtils when the name ends in ".bin" or the path
        // has no non-blank suffix. For example, "data.bin" with a detected "pdf" becomes
        // "data.bin.pdf"; if nothing is detected, the name is kept.
        val fileName = if (file.name.endsWith(".bin") || filePath.getFileSuffix()?.isNotBlank() != true) {
            if (realExt.isNullOrBlank()) {
                file.name
            } else {
                file.name + "." + realExt
            }
        } else {
            file.name
        }
        // The copy goes into cacheDir/download/public, overwriting any earlier file of the same
        // name, and the intent points at that copy.
        val newFile = File("${cacheDir}/download/public", fileName)
        file.copyTo(newFile, true)

        val mime = if (ignoreMimeType) "" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt) ?: ""
        val type = if (mime.isEmpty()) "*/*" else mime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(FinAppletFileProvider.getFileUri(this, newFile), type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.setDataAndType(Uri.fromFile(newFile), type)
        }

        // The activity finishes only if another app accepts the intent; on failure it stays open
        // and the stack trace is printed.
        try {
            startActivity(intent)
            finish()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    private fun openFileWithTbs(filePath: String, fileExt: String?) {
        if (filePath.isBlank()) {
            return
        }
        // A blank fileExt falls back to the path's own suffix; if neither is present, nothing is
        // opened.
        val mfileExt = if (fileExt.isNullOrBlank()) {
            filePath.getFileSuffix()
        } else {
            fileExt
        }

        if (mfileExt.isNullOrBlank()) {
            return
        }
         // When preOpen accepts the extension, the reader gets a copy in cacheDir plus cacheDir as
         // its temp path. Otherwise the original file and fileExt go to the system app.
         if (tbsReaderView.preOpen(mfileExt, false)) {
            val fileName = resolveFileName(filePath, mfileExt)
            val cacheDir = cacheDir
            val cacheDirPath = cacheDir.absolutePath
            val cacheFilePath = cacheDirPath + File.separator + fileName
            FileUtils.copyFile(filePath, cacheFilePath)

            FLog.d(
                "",
                "openDocument cacheDirPath:$cacheDirPath,cacheFilePath:$cacheFilePath,fileName:$fileName,filePath:$filePath,fileExt:$mfileExt"
            )
            val bundle = Bundle()
            bundle.putString("filePath", cacheFilePath)
            bundle.putString("tempPath", cacheDirPath)
            tbsReaderView.openFile(bundle)
        } else {
            openWithSystemApp(filePath, fileExt)
        }
    }

    private fun openDocumentIfValid() {
        if (!isFinishing && !isDestroyed) {
            val filePath = intent.getStringExtra("filePath")!!
            val fileExt = intent.getStringExtra("fileExt")!!
            if (filePath.isBlank()) {
                return
            }
            // Uses the same extension fallback as openFileWithTbs, but the result goes straight to
            // openWithSystemApp instead of the reader.
            val realFileExt = if (fileExt.isNullOrBlank()) {
                filePath.getFileSuffix()
            } else {
                fileExt
            }
            if (realFileExt.isNullOrBlank()) {
                return
            }
            openWithSystemApp(filePath, realFileExt)
        }
    }
}
