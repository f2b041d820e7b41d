/*
 * Holds what one running applet's parts share: its info, its lazily built config, FinContext and
 * ApisManager, its page stack and the bridge to its service. A subclass supplies lifecycleRegistry
 * and calls openPages with its own container; until then pageManager is null, so the page getters
 * answer null. Calls to the service go through serviceBridge and are dropped while it is null.
 * invokeAidlServer makes a single call to the main process's service by binding, calling and
 * unbinding at once.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.page.PageManager
import com.syvonix.lib.applet.rest.model.CustomData
import com.syvonix.lib.applet.service.JSBridgeSender
import org.json.JSONObject

/**
 * Runs one applet inside an activity: its context, its pages and the bridge to its service.
 * AppHost runs it as the whole screen of FinAppHomeActivity; HostPageController embeds it in a
 * host app's activity as a component.
 */
abstract class Host(val activity: FragmentActivity, finAppInfo: FinAppInfo) {

    companion object {
        private const val TAG = "Host"
    }

    /**
     * A subclass may replace the info when the applet is reopened; appConfig, being lazy, keeps
     * the info current at its first read.
     */
    var finAppInfo: FinAppInfo = finAppInfo
        protected set

    val appId: String
        get() = finAppInfo.appId

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    /**
     * Renamed on the JVM because the property's default getter would clash with getAppConfig()
     * below.
     */
    @get:JvmName("appConfigLazy")
    val appConfig: AppConfig by lazy { AppConfig(finAppInfo) }

    abstract val lifecycleRegistry: LifecycleRegistry

    /**
     * Renamed on the JVM so its getter doesn't clash with getFinContext() below.
     */
    @get:JvmName("finContextLazy")
    private val finContext: FinContext by lazy { FinContext(this) }

    private var pageManager: PageManager? = null

    /**
     * The applet's one API manager, which its page and service bridges (and a game's container)
     * share; made when the applet launches, so its API service is bound before the scripts call.
     */
    val apisManager: ApisManager by lazy { ApisManager(this) }

    /** The applet's service, once it runs; events sent before are dropped. */
    var serviceBridge: JSBridgeSender? = null

    /**
     * getAppContext, getFinContext and getRuntime all answer the same FinContext.
     */
    fun getAppContext(): FinContext = finContext

    fun getFinContext(): FinContext = finContext

    /** The applet's running parts (its packages, performance records). */
    fun getRuntime(): FinContext = finContext

    /**
     * The main process serves the custom APIs itself when the applet runs in it, so no remote API
     * service is bound there.
     */
    fun isRemoteServiceDisabled(): Boolean = !FinAppEnv.isAppletProcess

    /**
     * Whether the main process has started a new session since it started this applet (with the
     * "sessionId" extra). The applet process can't read the main session at once, so there the
     * session counts as valid.
     */
    fun isSessionInvalid(): Boolean = !FinAppEnv.isAppletProcess &&
            activity.intent.getStringExtra("sessionId")?.let { it != FinAppClient.sessionId } == true

    open fun isComponent(): Boolean = false

    /** The first page's content has loaded. */
    open fun onLaunchEnd() {
    }

    /** Called after each change of the applet's running state (launch times, background tasks). */
    open fun onRunningStateChanged() {
    }

    /** The applet's running state. */
    val lifecycle = RunningState()

    /**
     * An inner class, so setting the flag can call the host's onRunningStateChanged.
     */
    inner class RunningState {
        /**
         * Whether the applet runs work in the background (as audio playing), which
         * [onRunningStateChanged] hears of.
         */
        var backgroundTasks = false
            private set

        fun setRunningBackgroundTasks(running: Boolean) {
            backgroundTasks = running
            onRunningStateChanged()
        }
    }

    fun getPageManager(): PageManager? = pageManager

    fun getCurrentPage(): Page? = pageManager?.getCurrentPage()

    fun currentPage(): Page? = getCurrentPage()

    fun getAppConfig(): AppConfig = appConfig

    /** The config of the store the applet came from. */
    fun getServerConfig(): FinStoreConfig = finAppInfo.finStoreConfig

    /** The store's custom data of the applet (menus, APIs), from its "finStoreApp" record; all null without one. */
    fun getAppInfo(): CustomData {
        // The record has to be a String holding a JSON object; a missing record, another type or
        // unparsable text all become null.
        val record = (finAppInfo.info?.get("finStoreApp") as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // With no record or no "customData", the empty JSON object gives a CustomData with all its
        // fields unset.
        return gSon.fromJson(record?.optJSONObject("customData")?.toString() ?: "{}", CustomData::class.java)
    }

    /** How the applet was started: its info with the start params. */
    fun getStartInfo(): FinAppInfo = finAppInfo

    /** Binds the main process's AIDL service and runs [action] ([name] is logged) on it once bound. */
    fun invokeAidlServer(name: String, action: (IFinAppAidlServer) -> Any?) {
        // Binding and unbinding go through the same application context, as unbindService needs.
        val context = activity.applicationContext
        // Finds the service by its action within the app's own package.
        val intent = Intent("${context.packageName}.action.APP_AIDL_SERVER").setPackage(context.packageName)
        context.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
                FLog.d(TAG, "invokeAidlServer $name")
                // The action runs when the bind completes, on the main thread, and its return
                // value is ignored.
                action(IFinAppAidlServer.Stub.asInterface(binder))
                // Unbinds right after the action returns, so anything the action needs from the
                // service has to happen within that call.
                context.unbindService(this)
            }

            // Nothing to clean up, since the binding ends as soon as the action has run.
            override fun onServiceDisconnected(componentName: ComponentName?) {
            }
        }, Context.BIND_AUTO_CREATE)
    }

    /** Closes the applet's activity, with all its pages. */
    fun finishHosting() = activity.finish()

    /** Starts the applet again from its first page, in a new activity with the same start. */
    fun restart() = activity.recreate()

    /** The page whose more menu the capsule's more button works on. */
    fun getMoreMenuPage(): Any? = getCurrentPage()

    /** Makes the page stack in the given container and opens the applet's first page in it. */
    protected fun openPages(container: ViewGroup) {
        // pageManager is set before the first page opens, so that page can already reach it
        // through getPageManager.
        val manager = PageManager(container, this).also { pageManager = it }
        // A non-empty start pageURL wins, else entryPagePath, else an empty path; a pageURL of ""
        // falls through to entryPagePath.
        val entryPage = finAppInfo.startParams?.pageURL.takeUnless { it.isNullOrEmpty() }
            ?: finAppInfo.entryPagePath.orEmpty()
        manager.openPage(entryPage)
    }

    /**
     * Gives Java callers a three-argument overload without a callback.
     */
    @JvmOverloads
    fun sendToServiceJSBridge(event: String, params: String?, viewId: Int, callback: ValueCallback<String>? = null) {
        // Read once into a local, so the null check and the call use the same bridge.
        val bridge = serviceBridge
        if (bridge == null) {
            FLog.w(TAG, "sendToServiceJSBridge $event: the service is not running")
            return
        }
        bridge.sendToServiceJSBridge(event, params, viewId, callback)
    }

    /** The view that holds a component host; ComponentHolder finds the host through it. */
    class HostHolder(context: Context, val host: Host) : FrameLayout(context) {
        init {
            // Every holder takes the same fixed id, by which it is found in the host app's layout.
            id = R.id.hostContainer
        }
    }
}
