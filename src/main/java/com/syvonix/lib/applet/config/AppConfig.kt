/*
 * Holds one applet's app.json switches and menu. It resolves the applet's folders from the store
 * name, framework version and appId of its FinAppInfo, through StorageUtil or AppletDirProvider.
 * getLocalFile maps a path used by the applet onto a File and returns an empty File when the path
 * cannot be placed.
 */
package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.appletdir.AppletDirProvider
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * One running applet's config: the switches of its app.json (set by whoever reads it), its menu,
 * and the folders of its source and of its store's framework.
 */
class AppConfig(private val finAppInfo: FinAppInfo) {

    val appId: String
        get() = finAppInfo.appId

    var menuInfo: MenuInfo = MenuInfo(null)
    var isHideNavigationBarMoreButton: Boolean = false
    var isHideNavigationBarCloseButton: Boolean = false
    var darkMode: Boolean = false
    var requiredBackgroundModes: List<String>? = null

    internal val storeName: String
        get() = finAppInfo.finStoreConfig.storeName

    /**
     * A missing framework version becomes an empty string, and the StorageUtil paths receive it as
     * is.
     */
    internal val version: String
        get() = finAppInfo.frameworkVersion.orEmpty()

    /**
     * False both when no background modes were set and when "audio" is not among them.
     */
    fun hasRequiredBackgroundAudio(): Boolean = requiredBackgroundModes?.contains("audio") == true

    fun getFrameworkDir(context: Context): File = StorageUtil.getFrameworkDir(context, storeName)

    fun getStreamLoadFrameworkFile(context: Context): File =
        StorageUtil.getStreamLoadFrameworkFile(context, storeName, version)

    fun getMiniAppSourcePathWithoutSeparator(context: Context): String =
        StorageUtil.getSourceDir(context, storeName, version, appId).absolutePath

    /**
     * The same folder with a trailing separator, so a name can be appended directly.
     */
    fun getMiniAppSourcePath(context: Context): String = getMiniAppSourcePathWithoutSeparator(context) + File.separator

    /** Where a file taken out of the applet's package is kept. */
    fun getMiniAppSourcePendingFile(context: Context, name: String): File =
        File(getMiniAppSourcePath(context) + "pending", name).apply { parentFile?.mkdirs() }

    fun getMiniAppFullPackageStreamLoadSourcePath(context: Context): String =
        StorageUtil.getWholePackageFile(context, storeName, version, appId).absolutePath

    /**
     * A "finfile://" path names a file in the applet's own folders, a path (or file URL) in the
     * app's data folder stays as it is, and any other path is one in the applet's source.
     */
    fun getLocalFile(context: Context, path: String): File = path.removePrefix("file://").let { plain ->
        when {
            // A finfile path that AppletDirProvider cannot resolve becomes an empty File instead
            // of null.
            path.startsWith("finfile://") ->
                AppletDirProvider.getFinFile(context, storeName, version, appId, path) ?: File("")
            plain.startsWith(context.applicationInfo.dataDir) || plain.startsWith(context.filesDir.absolutePath) -> File(plain)
            else -> File(getMiniAppSourcePathWithoutSeparator(context)).let { insideDir(it, File(it, plain.trimStart('/'))) }
        }
    }

    /**
     * Keeps file only if its canonical path lies below dir's canonical path, and otherwise returns
     * an empty File. Canonical paths resolve "..", so "../x" is refused. The added separator stops
     * a sibling such as "src2" from passing as "src". The fallback branch trims leading slashes
     * first, so "/pages/a.js" lands under the source folder.
     */
    private fun insideDir(dir: File, file: File): File =
        if (file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) file else File("")

    /**
     * An empty path stays empty; passing it through absolutePath would turn it into the working
     * directory.
     */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        getLocalFile(context, path).path.let { if (it.isEmpty()) it else File(it).absolutePath }
}
