/*
 * Each record is stored under a key that joins the applet type's value and the appId with "|", and
 * Gson converts the JSON both ways. saveApplet and markUsed write records. The used-applet queries
 * parse every entry in the file and filter by timeLastUsed, so each of them scans the whole file.
 * The folder lookups read the record of the given type, or of RELEASE, for its store name and
 * framework version, and return null when there is no record. Edits go through apply(), which
 * writes asynchronously, but reads on the same preferences see them at once.
 */
package com.syvonix.lib.applet.data.store

import android.content.Context
import com.syvonix.lib.applet.appletdir.AppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.sdk.api.FinFilePathType
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * The applet records of this device: one [FinApplet] per appId and applet type, kept as JSON in
 * shared preferences. An applet counts as used once it has been opened (timeLastUsed set). Its
 * folders are found from its record (store and framework version).
 */
class AppletStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Example: a type value "x" and appId "a1" give "x|a1". removeUsedApplet depends on the appId
     * being everything after the first "|".
     */
    private fun key(appId: String, type: String) = "$type|$appId"

    /**
     * Values that are not strings, or that fail to parse, are skipped rather than thrown, unlike
     * in getApplet.
     */
    private fun all(): List<FinApplet> = prefs.all.values.mapNotNull { value ->
        (value as? String)?.let { runCatching { gSon.fromJson(it, FinApplet::class.java) }.getOrNull() }
    }

    fun getApplet(appId: String, type: FinAppletType): FinApplet? =
        prefs.getString(key(appId, type.value), null)?.let { gSon.fromJson(it, FinApplet::class.java) }

    fun saveApplet(applet: FinApplet) {
        // A record with a null or empty appletType is stored under the RELEASE key, so
        // getApplet(id, RELEASE) finds it.
        val type = applet.appletType?.takeIf { it.isNotEmpty() } ?: FinAppletType.RELEASE.value
        prefs.edit().putString(key(applet.id, type), gSon.toJson(applet)).apply()
    }

    /** Records one more opening of the applet, now. */
    fun markUsed(appId: String, type: FinAppletType) {
        // An appId with no record of this type is left as it is; no record is created.
        val applet = getApplet(appId, type) ?: return
        applet.numberUsed = applet.numberUsed + 1
        applet.timeLastUsed = System.currentTimeMillis()
        saveApplet(applet)
    }

    /** The used applets, the most recently opened first. */
    val usedApplets: List<FinApplet>
        get() = all().filter { it.timeLastUsed > 0 }.sortedByDescending { it.timeLastUsed }

    /**
     * When the appId has records of several types, this picks the most recently opened one,
     * because usedApplets is sorted newest first.
     */
    fun getUsedApplet(appId: String): FinApplet? = usedApplets.firstOrNull { it.id == appId }

    fun isUsedApplet(appId: String): Boolean = getUsedApplet(appId) != null

    /** Forgets every record of the applet, of any type. */
    fun removeUsedApplet(appId: String) {
        val editor = prefs.edit()
        // substringAfter takes the text after the first "|", so every type's key for the appId
        // matches. A key with no "|" yields the whole key, so it matches only when it equals the
        // appId.
        prefs.all.keys.filter { it.substringAfter('|') == appId }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun clearApplets() {
        // Removes every record of every applet, whether it has been used or not.
        prefs.edit().clear().apply()
    }

    /** The recorded applet's folder for [pathType], made if missing. */
    fun getAppletDir(context: Context, appId: String, appletType: FinAppletType, pathType: FinFilePathType): File? =
        getApplet(appId, appletType)?.let {
            // A missing store name or framework version goes into the folder path as an empty
            // string rather than causing a failure.
            val store = it.finStoreName.orEmpty()
            val version = it.frameworkVersion.orEmpty()
            // Every provider gets the same store, version and appId; only the kind of folder
            // differs with the path type.
            when (pathType) {
                FinFilePathType.USR -> AppletUsrDirProvider(context, store, version, appId)
                FinFilePathType.TMP -> AppletTempDirProvider(context, store, version, appId)
                FinFilePathType.STORE -> AppletStoreDirProvider(context, store, version, appId)
            }.dirForWrite
        }

    /** The folder the recorded applet's package is downloaded to. */
    fun getSourceDir(context: Context, appId: String): File? = getApplet(appId, FinAppletType.RELEASE)?.let {
        // Always reads the RELEASE record, whatever other types the applet has.
        StorageUtil.getSourceDir(context, it.finStoreName.orEmpty(), it.frameworkVersion.orEmpty(), appId)
    }

    /** The file that a "finfile://" path of the recorded applet names (see [AppletDirProvider.getFinFile]). */
    fun getFinFile(context: Context, appId: String, appletType: FinAppletType, finFilePath: String): File? =
        getApplet(appId, appletType)?.let { AppletDirProvider.getFinFile(context, it, finFilePath) }

    private companion object {
        const val PREFS = "fin_applet_store"
    }
}
