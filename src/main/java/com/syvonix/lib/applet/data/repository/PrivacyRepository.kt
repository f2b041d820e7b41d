/*
 * One instance per process, built lazily from the application context, reads JSON from one
 * shared-preferences file with Gson; nothing here writes to it. Keys join a kind prefix and an id
 * with "|", so per-applet settings and per-group certificate lists share the file without
 * clashing.
 */
package com.syvonix.lib.applet.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.PrivacySetting

/**
 * The privacy data kept on this device: each applet's privacy setting, and the domain
 * certificates of each group, as JSON in shared preferences.
 */
class PrivacyRepository private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getPrivacySettingStore(): PrivacySettingStore = PrivacySettingStore()

    fun forGroup(groupId: String): GroupStore = GroupStore(groupId)

    inner class PrivacySettingStore {
        // Returns null when nothing is stored for the appId. Stored JSON that Gson cannot parse
        // makes it throw.
        fun getPrivacySetting(appId: String): PrivacySetting? =
            prefs.getString("privacySetting|$appId", null)?.let { gSon.fromJson(it, PrivacySetting::class.java) }
    }

    inner class GroupStore(private val groupId: String) {
        fun getDomainCrts(): List<DomainCrt>? = prefs.getString("domainCrts|$groupId", null)
            ?.let { gSon.fromJson<List<DomainCrt>>(it, object : TypeToken<List<DomainCrt>>() {}.type) }
    }

    companion object {
        private const val PREFS = "fin_applet_privacy"

        @Volatile
        private var instance: PrivacyRepository? = null

        @JvmStatic
        fun getInstance(context: Context): PrivacyRepository =
            instance ?: synchronized(this) { instance ?: PrivacyRepository(context.applicationContext).also { instance = it } }
    }
}
