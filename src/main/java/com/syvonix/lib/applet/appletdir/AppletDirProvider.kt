package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * One folder of an applet, under its store's app folder for the framework version:
 * `<app dir>/<appId>/<kind>` ("usr", "temp" or "store"; "temp" is what StorageUtil clears).
 */
abstract class AppletDirProvider(
    context: Context,
    storeName: String,
    frameworkVersion: String,
    appId: String,
    kind: String
) {
    /**
     * Only the path is computed here; nothing is created until dirForWrite is read.
     */
    private val dir = File(StorageUtil.getAppDirPath(context, storeName, frameworkVersion), "$appId/$kind")

    /** The folder, made if missing. */
    val dirForWrite: File
        get() = dir.apply { mkdirs() }

    /**
     * Resolves sub under the folder without creating anything, so the file and its parents may not
     * exist.
     */
    fun getFileCompat(sub: String): File = File(dir, sub)

    companion object {
        private const val SCHEME = "finfile://"

        /** The "finfile://" form of [path] in the folder of [type]. */
        @JvmStatic
        fun generateFinFilePath(path: String, type: FinFilePathType): String = when (type) {
            FinFilePathType.USR -> "${SCHEME}usr/${path.trimStart('/')}"
            FinFilePathType.TMP -> "${SCHEME}tmp_$path"
            FinFilePathType.STORE -> "${SCHEME}store_$path"
        }

        /**
         * The file that a "finfile://usr/…", "finfile://tmp_…" or "finfile://store_…" path of
         * [applet] names; null for another form or one that leaves the folder with "..".
         */
        @JvmStatic
        fun getFinFile(context: Context, applet: FinApplet, finFilePath: String): File? =
            getFinFile(context, applet.finStoreName.orEmpty(), applet.frameworkVersion.orEmpty(), applet.id, finFilePath)

        fun getFinFile(context: Context, storeName: String, version: String, appId: String, finFilePath: String): File? {
            val usr = finFilePath.startsWith("${SCHEME}usr/")
            val sub = when {
                usr -> finFilePath.removePrefix("${SCHEME}usr/")
                finFilePath.startsWith("${SCHEME}tmp_") || finFilePath.startsWith("${SCHEME}store_") ->
                    finFilePath.removePrefix(SCHEME)
                else -> return null
            }
            if (sub.isEmpty() || sub.split('/').any { it == ".." }) return null
            // The same prefix tests as above pick the folder kind, so a path is always resolved in
            // the folder its prefix names.
            val provider = when {
                usr -> AppletUsrDirProvider(context, storeName, version, appId)
                finFilePath.startsWith("${SCHEME}tmp_") -> AppletTempDirProvider(context, storeName, version, appId)
                else -> AppletStoreDirProvider(context, storeName, version, appId)
            }
            return provider.getFileCompat(sub)
        }
    }
}

class AppletUsrDirProvider(context: Context, storeName: String, frameworkVersion: String, appId: String) :
    AppletDirProvider(context, storeName, frameworkVersion, appId, "usr")

class AppletTempDirProvider(context: Context, storeName: String, frameworkVersion: String, appId: String) :
    AppletDirProvider(context, storeName, frameworkVersion, appId, "temp") {
    companion object {
        /** The temp folder of the applet that [appConfig] runs. */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletTempDirProvider(context, appConfig.storeName, appConfig.version, appConfig.appId)
    }
}

class AppletStoreDirProvider(context: Context, storeName: String, frameworkVersion: String, appId: String) :
    AppletDirProvider(context, storeName, frameworkVersion, appId, "store")
