/*
 * The constructor binds to the app's own AIDL service by an action built from the package name,
 * and the binder sits in a volatile field that follows connects and disconnects. Each statistics
 * override first tries the matching AIDL call through send. When nothing is bound or the call
 * throws, it calls the base method, whose event ends in onEvent and so in a local
 * HostEventRecorder. The base record methods are not overridden, so their events always take that
 * local path.
 */
package com.syvonix.lib.applet.core.report

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppContextHolder

/**
 * The applet process's recorder: statistics go to the main process over its AIDL service, which
 * records them there; events that have no AIDL call, or that come before the service is bound,
 * are kept here.
 */
class AppletEventRecorder : EventRecorder() {

    /**
     * Volatile, so a binder set by the connection callbacks is seen by callers on any thread. Null
     * before the first connection and after a disconnect.
     */
    @Volatile
    private var server: IFinAppAidlServer? = null

    /**
     * The local sink for every event that does not reach the main process.
     */
    private val kept = HostEventRecorder()

    init {
        // With no application context nothing is bound, so every event is recorded locally for the
        // life of this object.
        AppContextHolder.getContext()?.let { context ->
            val intent = Intent("${context.packageName}.action.APP_AIDL_SERVER").setPackage(context.packageName)
            // The package is set on the intent, so only this app's own service can match.
            // BIND_AUTO_CREATE starts the service if it is not running.
            context.bindService(intent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // asInterface wraps the binder in the AIDL proxy, or returns the local object
                    // when the service runs in the same process.
                    server = IFinAppAidlServer.Stub.asInterface(binder)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    // After the service's process dies, sends fall back to local recording until
                    // onServiceConnected runs again.
                    server = null
                }
            }, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Reached only through the base class, so it sees only events the AIDL path did not take.
     */
    override fun onEvent(name: String, fields: Map<String, Any?>) = kept.onEventFromApplet(name, fields)

    /**
     * Returns whether the call went through, so each override knows whether to record locally
     * instead.
     */
    private fun send(call: (IFinAppAidlServer) -> Unit): Boolean {
        // The field is read once into a local, so a disconnect after this check cannot null it
        // before the call.
        val server = server ?: return false
        return try {
            call(server)
            true
        } catch (e: Exception) {
            FLog.e("AppletEventRecorder", "send failed", e)
            false
        }
    }

    /**
     * Passes all nine arguments, in order, to the service's method of the same name; on false the
     * base class records them under that name.
     */
    override fun updateAppletVersioned(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Int) {
        if (!send { it.updateAppletVersioned(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration) }) super.updateAppletVersioned(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration)
    }

    /**
     * The eight common fields only, with no extra value.
     */
    override fun updateAppletBasic(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long) {
        if (!send { it.updateAppletBasic(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt) }) super.updateAppletBasic(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt)
    }

    /**
     * Adds pageId and pagePath before entriedAt, in the same order as the base class's map.
     */
    override fun updateAppletWithDetails(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long) {
        if (!send { it.updateAppletWithDetails(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt) }) super.updateAppletWithDetails(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt)
    }

    /**
     * As the details update, with duration as a Long last.
     */
    override fun updateAppletWithDuration(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long, duration: Long) {
        if (!send { it.updateAppletWithDuration(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt, duration) }) super.updateAppletWithDuration(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt, duration)
    }

    /**
     * appSize travels as a string and comes before entriedAt.
     */
    override fun updateAppletWithSize(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, appSize: String, entriedAt: Long) {
        if (!send { it.updateAppletWithSize(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, appSize, entriedAt) }) super.updateAppletWithSize(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, appSize, entriedAt)
    }

    /**
     * The same arguments as updateAppletVersioned, sent to the service's open counterpart.
     */
    override fun openAppletVersioned(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Int) {
        if (!send { it.openAppletVersioned(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration) }) super.openAppletVersioned(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration)
    }

    /**
     * entriedAt comes before xPos and path here, unlike the page variants.
     */
    override fun openAppletWithRange(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, xPos: Long, path: String) {
        if (!send { it.openAppletWithRange(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, xPos, path) }) super.openAppletWithRange(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, xPos, path)
    }

    /**
     * Twelve arguments, the most of any call; pageId, viewCount, className and pagePath follow
     * entriedAt.
     */
    override fun openAppletFull(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, pageId: String, viewCount: Long, className: String, pagePath: String) {
        if (!send { it.openAppletFull(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, pageId, viewCount, className, pagePath) }) super.openAppletFull(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, pageId, viewCount, className, pagePath)
    }

    /**
     * The same argument shape as updateAppletWithSize.
     */
    override fun openAppletTimed(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, appSize: String, entriedAt: Long) {
        if (!send { it.openAppletTimed(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, appSize, entriedAt) }) super.openAppletTimed(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, appSize, entriedAt)
    }

    /**
     * launchDuration is a Long here but an Int in openAppletVersioned, so the AIDL signatures
     * differ too.
     */
    override fun openAppletWithTimeout(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Long, xPos: Long, path: String) {
        if (!send { it.openAppletWithTimeout(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration, xPos, path) }) super.openAppletWithTimeout(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt, launchDuration, xPos, path)
    }

    /**
     * The eight common fields, as in updateAppletBasic.
     */
    override fun openAppletBasic(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long) {
        if (!send { it.openAppletBasic(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt) }) super.openAppletBasic(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, entriedAt)
    }

    /**
     * pageId and pagePath, then entriedAt and duration, as in updateAppletWithDuration.
     */
    override fun openAppletWithDuration(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long, duration: Long) {
        if (!send { it.openAppletWithDuration(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt, duration) }) super.openAppletWithDuration(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, pagePath, entriedAt, duration)
    }

    /**
     * className takes the place that pagePath has in the details update.
     */
    override fun openAppletWithDetails(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, className: String, entriedAt: Long) {
        if (!send { it.openAppletWithDetails(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, className, entriedAt) }) super.openAppletWithDetails(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, pageId, className, entriedAt)
    }

    /**
     * eventType and eventName come before entriedAt, and pagePath comes last.
     */
    override fun openAppletWithLabel(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, eventType: String, eventName: String, entriedAt: Long, pagePath: String) {
        if (!send { it.openAppletWithLabel(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, eventType, eventName, entriedAt, pagePath) }) super.openAppletWithLabel(appletId, codeId, sessionId, isResume, fromId, source, fromPageId, eventType, eventName, entriedAt, pagePath)
    }

    /**
     * appId, key and value sit where the other calls have appletId, codeId and fromId; they are
     * still passed positionally, unchanged.
     */
    override fun openAppletWithCustomData(appId: String, key: String, sessionId: Int, isResume: Boolean, value: String, source: String, fromPageId: String, entriedAt: Long, customData: String) {
        if (!send { it.openAppletWithCustomData(appId, key, sessionId, isResume, value, source, fromPageId, entriedAt, customData) }) super.openAppletWithCustomData(appId, key, sessionId, isResume, value, source, fromPageId, entriedAt, customData)
    }
}
