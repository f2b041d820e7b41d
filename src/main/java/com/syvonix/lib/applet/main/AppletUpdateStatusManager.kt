/*
 * Holds update events until restoreStatus() is called, then forwards them to the service JS
 * bridge. Before restore, each call stores its value under a fixed key, so a later value replaces
 * an earlier one. restoreStatus() sets isRestored and sends what was stored, the check-for-update
 * event first and then the update result. After restore, calls send at once. Calls whose
 * hasNewVersion is false are dropped in either state.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.HashMap

internal class AppletUpdateStatusManager(private val host: Host) {

    companion object {
        private const val UPDATE_HAS_NEW_VERSION = "hasNewVersion"
        private const val UPDATE_SUCCESS = "updateSuccess"
    }

    private var isRestored: Boolean = false
    /**
     * Holds at most two entries, one per key constant.
     */
    private val appletUpdateStatus: HashMap<String, Boolean> by lazy { HashMap<String, Boolean>() }

    fun updateHasNewVersion(hasNewVersion: Boolean, hasUpdate: Boolean) {
        if (hasNewVersion) {
            if (isRestored) {
                appletUpdateStatus.remove(UPDATE_HAS_NEW_VERSION)
                notifyCheckForUpdate(hasUpdate)
            } else {
                appletUpdateStatus[UPDATE_HAS_NEW_VERSION] = hasUpdate
            }
        }
    }

    fun updateSuccessStatus(hasNewVersion: Boolean, updateSuccess: Boolean) {
        if (hasNewVersion) {
            if (isRestored) {
                appletUpdateStatus.remove(UPDATE_SUCCESS)
                notifyUpdateResult(updateSuccess)
            } else {
                appletUpdateStatus[UPDATE_SUCCESS] = updateSuccess
            }
        }
    }

    fun restoreStatus() {
        isRestored = true
        // remove returns the stored value or null, so each stored event is sent once, and only if
        // one was recorded.
        appletUpdateStatus.remove(UPDATE_HAS_NEW_VERSION)?.let {
            notifyCheckForUpdate(it)
        }
        appletUpdateStatus.remove(UPDATE_SUCCESS)?.let {
            notifyUpdateResult(it)
        }
    }

    /**
     * Success maps to onUpdateReady and failure to onUpdateFailed, each with an empty JSON object
     * as its payload.
     */
    private fun notifyUpdateResult(updateSuccess: Boolean) {
        host.sendToServiceJSBridge(
            if (updateSuccess) "onUpdateReady" else "onUpdateFailed",
            JSONObject().toString(),
            0
        )
    }

    private fun notifyCheckForUpdate(hasUpdate: Boolean) {
        host.sendToServiceJSBridge(
            "onCheckForUpdate",
            JSONObject().put("hasUpdate", hasUpdate).toString(),
            0
        )
    }
}
