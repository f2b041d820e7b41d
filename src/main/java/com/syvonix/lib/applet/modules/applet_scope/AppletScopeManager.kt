/*
 * Stores the user's scope answers for each applet as a Gson JSON array under the applet's id in
 * one shared preferences file. Every call reads that list afresh. Updating and deleting read the
 * whole list, change the entry for one scope and write it all back with commit. The permission
 * methods map Android permissions to scopes through PERMISSION_SCOPES. preRequestAuth refuses when
 * any mapped scope is denied. requestScope asks each unanswered or always-asked scope in its own
 * dialog and calls back once with the combined answer.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.Manifest
import android.content.Context
import com.google.gson.Gson
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback

/**
 * The scopes that the user has answered for one applet, kept in shared preferences (one JSON list
 * per applet) so that the applet process and the host process read the same answers.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    /**
     * A getter rather than a stored field, so every read and write goes through
     * getSharedPreferences again.
     */
    private val preferences
        get() = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS)

    private fun readScopes(): MutableList<AppletScopeBean> {
        val json = preferences.getString(appId, null) ?: return mutableListOf()
        // Gson parses into an array, and the array is copied into a mutable list, so callers can
        // edit the result before saving it.
        return gson.fromJson(json, Array<AppletScopeBean>::class.java).toMutableList()
    }

    private fun saveScopes(list: List<AppletScopeBean>) {
        // commit writes synchronously, so the next readScopes here sees the new list.
        preferences.edit().putString(appId, gson.toJson(list)).commit()
    }

    /**
     * With [combineLocation], the two location scopes come as one background-location entry that
     * holds their combined status (deny / while using / always).
     */
    fun getAppletScopeList(combineLocation: Boolean): List<AppletScopeBean> {
        val list = readScopes()
        if (!combineLocation) {
            return list
        }
        val locationScopes = list.filter { it.isLocationScope() || it.isLocationBackgroundScope() }
        if (locationScopes.isEmpty()) {
            return list
        }
        // The index is taken before removal, so the merged entry takes the place of the first
        // location entry. For example, [camera, location, record, locationBackground] becomes
        // [camera, merged background location, record].
        val index = list.indexOf(locationScopes.first())
        list.removeAll(locationScopes)
        list.add(index, AppletScopeBean(
            AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND,
            AppletScopeBean.getCombineLocationScopeStatus(locationScopes)
        ))
        return list
    }

    fun updateAppletScope(bean: AppletScopeBean) {
        val list = readScopes()
        // Matching is by scope name only, so writes through here keep at most one entry per scope.
        val index = list.indexOfFirst { it.scope == bean.scope }
        if (index >= 0) {
            list[index] = bean
        } else {
            list.add(bean)
        }
        saveScopes(list)
    }

    fun deleteAppletScope(bean: AppletScopeBean) {
        val list = readScopes()
        // Writes back only when some entry was removed. An emptied list is still saved, so the
        // applet's key stays in the file.
        if (list.removeAll { it.scope == bean.scope }) {
            saveScopes(list)
        }
    }

    /**
     * A scope that was never answered reads as UNSET.
     */
    private fun getScopeStatus(scope: String): AppletScopeBean.Status =
        readScopes().find { it.scope == scope }?.status ?: AppletScopeBean.Status.UNSET

    /**
     * Before the system asks for [permissions], the applet must not have been denied their
     * scopes.
     */
    fun preRequestAuth(vararg permissions: String, callback: (Boolean) -> Unit) {
        // Permissions with no mapped scope are ignored. For CAMERA plus an unmapped permission,
        // only the camera scope is checked. The callback gets false only when a mapped scope's
        // status reports isDisallow.
        callback(permissions.mapNotNull { PERMISSION_SCOPES[it] }.none { getScopeStatus(it).isDisallow() })
    }

    /** Remembers the system's answer for [permissions] as the answer for their scopes. */
    fun authResultCallback(isAllow: Boolean, vararg permissions: String) {
        // Both location permissions map to one scope, so distinct stores that scope once when both
        // are answered together.
        permissions.mapNotNull { PERMISSION_SCOPES[it] }.distinct().forEach { authResultCallback(it, isAllow) }
    }

    fun authResultCallback(scope: String, isAllow: Boolean) {
        // Scopes that getBean does not know are never stored.
        val bean = AppletScopeBean.getBean(scope) ?: return
        bean.status = if (isAllow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
        updateAppletScope(bean)
    }

    /**
     * Answers true when every requested scope is allowed. A scope that was denied answers false
     * at once, unless it is one that is always asked; the others are asked in the scope dialog,
     * one dialog per scope, and the answers are remembered.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        val toAsk = mutableListOf<AppletScopeBean>()
        for (bean in request.requestScopeList) {
            // An always-asked scope goes to a dialog even after an earlier denial. A scope already
            // answered with allow is skipped.
            val alwaysAsk = bean.scope in ScopeRequest.defaultAlwaysRequestScopeNames
            val status = getScopeStatus(bean.scope)
            when {
                alwaysAsk || status == AppletScopeBean.Status.UNSET -> toAsk.add(bean)
                // The first denied scope ends the whole request with false before any dialog
                // shows, and any scopes queued so far are dropped.
                status.isDisallow() -> return callback(false)
            }
        }
        if (toAsk.isEmpty()) {
            return callback(true)
        }
        // Counts down as dialogs are answered. The callback runs once, after the last answer, and
        // is true only if every answer allowed. For example, answers of allow, deny and allow give
        // false on the third answer.
        var waiting = toAsk.size
        var allAllowed = true
        toAsk.forEach { bean ->
            AppletScopeDialogHelper(host.activity, host.finAppInfo, host.finAppConfig, this, bean,
                AppletScopeRequestCallback { isAllow ->
                    allAllowed = allAllowed && isAllow
                    if (--waiting == 0) {
                        callback(allAllowed)
                    }
                }).show()
        }
    }

    /**
     * getScopedAppIds lists every key in the file in sorted order. This includes applets whose
     * lists were emptied, because a delete writes back an empty array.
     */
    companion object {
        /** The applets that hold remembered scopes. */
        @JvmStatic
        fun getScopedAppIds(context: Context): List<String> =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS).all.keys.sorted()

        private const val PREFERENCES_NAME = "fin_applet_scope"
        private val gson = Gson()
        /**
         * Several permissions can share one scope. A permission that is not listed has no scope
         * and is never checked.
         */
        private val PERMISSION_SCOPES = mapOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE to AppletScopeBean.SCOPE_WRITE_PHOTOS_ALBUM,
            Manifest.permission.CAMERA to AppletScopeBean.SCOPE_CAMERA,
            Manifest.permission.RECORD_AUDIO to AppletScopeBean.SCOPE_RECORD,
            Manifest.permission.ACCESS_FINE_LOCATION to AppletScopeBean.SCOPE_USER_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION to AppletScopeBean.SCOPE_USER_LOCATION,
            Manifest.permission.WRITE_CALENDAR to AppletScopeBean.SCOPE_ADD_CALENDAR,
            Manifest.permission.WRITE_CONTACTS to AppletScopeBean.SCOPE_CONTACT
        )
    }
}
