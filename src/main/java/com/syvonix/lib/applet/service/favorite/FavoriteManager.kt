/*
 * Keeps one favorite flag per user and applet in SharedPreferences. Adding and cancelling write
 * the flag synchronously and report the outcome through the given callbacks. The manager is a
 * lazily built singleton.
 */
package com.syvonix.lib.applet.service.favorite

import android.content.Context
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.AppContextHolder

/**
 * The applets each user has marked as favorites, kept on this device.
 */
class FavoriteManager private constructor() {

    /**
     * A getter, so the context is looked up on every use; the SDK's app context is preferred over
     * the applet activity.
     */
    private val preferences
        get() = (AppContextHolder.getAppContext() ?: FinAppEnv.appletActivity)?.getSharedPreferences("fin_applet_favorites", Context.MODE_PRIVATE)

    /**
     * Joins the user and applet ids with a slash, treating null as empty: user null and app "a1"
     * give "/a1".
     */
    private fun key(userId: String?, appId: String?) = "${userId.orEmpty()}/${appId.orEmpty()}"

    /**
     * Null when no applet is named or no context is held yet (the SDK's, or in an applet's
     * process, where the SDK does not init, its screen's).
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        if (appId.isNullOrEmpty()) return null
        return preferences?.getBoolean(key(userId, appId), false)
    }

    fun addFavorite(host: Host, onSuccess: () -> Unit, onFailure: () -> Unit) = save(host, true, onSuccess, onFailure)

    fun cancelFavorite(host: Host, onSuccess: () -> Unit, onFailure: () -> Unit) = save(host, false, onSuccess, onFailure)

    private fun save(host: Host, favorite: Boolean, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // commit, not apply, so the outcome is known. With no context the result is null, which
        // counts as failure.
        val saved = preferences?.edit()?.putBoolean(key(host.finAppConfig.userId, host.appId), favorite)?.commit()
        if (saved == true) onSuccess() else onFailure()
    }

    companion object {
        private val favoriteManager by lazy { FavoriteManager() }

        @JvmStatic
        fun getInstance() = favoriteManager
    }
}
