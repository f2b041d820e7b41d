/*
 * Links an applet's activity to the main process over the main process's AIDL service, in both
 * directions. connect() must run first: it binds and adds a lifecycle observer, and once
 * onServiceConnected stores the proxy, the applet registers itself as listener, reports a fresh
 * process snapshot and forwards each later start, resume, pause and stop. Calls coming from the
 * main process that touch the activity, its pages or its service are posted to the UI thread
 * through onMain, while the plain getters answer on the calling thread. The destroy event ends the
 * link through disconnect, which reports the process gone before unbinding.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.ipc.CaptureCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The applet's side of the link to the main process: it binds the main process's AIDL service,
 * reports the applet's process there and answers what the main process asks of the applet. Each
 * call runs on the main thread.
 */
class AppletProcessCallback(private val host: AppHost) : FinAppCallback.Stub() {

    companion object {
        private const val TAG = "AppletProcessCallback"
    }

    /**
     * The application context binds here and unbinds in disconnect, and unbindService has to be
     * given the same context that bound.
     */
    private val context: Context = host.activity.applicationContext

    /**
     * Null until onServiceConnected and again after a disconnect or a lost service; every outgoing
     * call goes through ?. so calls made meanwhile are dropped, not queued.
     */
    private var server: IFinAppAidlServer? = null

    /**
     * Built anew on each read, so every report carries the current task id, background-task flag
     * and applet info; null strings of the info go out as empty strings.
     */
    val process: FinAppProcess
        get() = host.finAppInfo.let {
            FinAppProcess(Process.myPid(), host.activity.taskId, host.activity.javaClass.name, it.codeId, it.appId,
                it.appType.orEmpty(), it.appVersion.orEmpty(), it.md5.orEmpty(), it.finStoreConfig.storeName,
                it.frameworkVersion.orEmpty(), host.isSingleTask, host.isSingleProcess, it.fromAppId,
                host.lifecycle.backgroundTasks, it.launchTime)
        }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder returns before anything is stored, so the link stays unbound.
            val server = IFinAppAidlServer.Stub.asInterface(binder ?: return)
            this@AppletProcessCallback.server = server
            // Registering comes before the process report, so the main process can already call
            // back when it handles onProcessCreated.
            server.registerListener(this@AppletProcessCallback)
            server.onProcessCreated(process)
            // Lifecycle events that fired before the bind found no server and were dropped; if the
            // activity is already resumed when the bind completes, this sends the missed onResume.
            if (host.activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
                server.onResume(host.appId)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the proxy goes; if the service comes back, onServiceConnected runs again and
            // registers and reports anew.
            server = null
        }
    }

    /**
     * Binds the main process's service; once bound, the applet's process is reported there, and
     * then each change of the activity's state.
     */
    fun connect() {
        // The intent names the service class, the app's own package and the action that
        // Host.invokeAidlServer also uses.
        val intent = Intent(context, FinAppAIDLService::class.java).setPackage(context.packageName)
            .setAction("${context.packageName}.action.APP_AIDL_SERVER")
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // The observer hangs on the host's own registry, so it hears the events that registry is
        // driven with, each sent with the applet's appId.
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onStart() {
                server?.onStart(host.appId)
            }

            override fun onResume() {
                server?.onResume(host.appId)
            }

            override fun onPause() {
                server?.onPause(host.appId)
            }

            override fun onStop() {
                server?.onStop(host.appId)
            }

            // Destroy ends the link, so no later event reaches the main process.
            override fun onDestroy() = disconnect()
        })
    }

    /** The applet finished starting: the main process answers its start callback. */
    fun onInitComplete() {
        server?.onInitComplete(host.appId)
    }

    /** The applet's process goes: the main process forgets it. */
    private fun disconnect() {
        // Runs only while bound: the process is reported gone and the listener removed while the
        // proxy still works, then the binding is released.
        server?.let {
            it.onProcessDestroyed(process)
            it.unregisterListener(this)
            context.unbindService(connection)
        }
        server = null
    }

    /**
     * Binder calls arrive on binder threads; runOnUiThread posts the action, or runs it at once
     * when already on the UI thread.
     */
    private fun onMain(action: () -> Unit) = host.activity.runOnUiThread(action)

    /**
     * Only successes travel back through this adapter; a null callback discards the result.
     */
    private fun answer(callback: AppletCallback?): ValueCallback<String> = ValueCallback { callback?.onSuccess(it) }

    override fun getProcessId(): Int = Process.myPid()

    override fun getAppId(): String = host.appId

    /** The running applet's info, which the main process reads as its running applet's. */
    override fun getAppInfo(): String = gSon.toJson(host.finAppInfo)

    /**
     * True only for this applet's own id while its activity isn't finishing; a null id gives
     * false.
     */
    override fun isAppletRunning(appId: String?): Boolean = appId == host.appId && !host.activity.isFinishing

    /**
     * Whatever process is named, it is this host that finishes.
     */
    override fun killDuplicateApplet(p: FinAppProcess?) = onMain { host.finishHosting() }

    override fun killAppletProcess() = onMain {
        host.finishHosting()
        // The process is killed only when it is a separate applet process, so an applet running in
        // the main process only closes its activity.
        if (FinAppEnv.isAppletProcess) {
            Process.killProcess(Process.myPid())
        }
    }

    /** The performance list: entries are added in the main process, so the applet holds none. */
    override fun getPerformanceList(callback: AppletCallback?) {
        callback?.onSuccess("[]")
    }

    /** The main process started anew: the applet reports its process again. */
    override fun syncProcess() {
        // Dropped when unbound; onServiceConnected reports the process on its own.
        server?.onProcessCreated(process)
    }

    /** The host app changed its user: the applet's config takes it. */
    override fun updateUserInfo(userId: String?, channel: String?, phone: String?, memberUserId: String?) {
        // Before the environment is initialised there is no config to update, so the user info is
        // ignored.
        if (!FinAppEnv.isInit) return
        FinAppEnv.finAppConfig.apply {
            setUserId(userId)
            setChannel(channel)
            setPhone(phone)
            setMemberUserId(memberUserId)
        }
    }

    /** Another applet navigated back to this one: it comes to the front. */
    override fun moveTaskToFront(p: FinAppProcess?, backAppId: String?, data: String?) = onMain { host.moveTaskToFront() }

    override fun closeApplet(p: FinAppProcess?) = onMain { host.finishHosting() }

    override fun reportEvent(p: FinAppProcess?, event: String?, params: String?) {
        // The record uses the host's current applet info and the given params, stamped with the
        // current time.
        val info = host.finAppInfo
        eventRecorder.record(info.appId, info.appVersion.orEmpty(), info.sequence, info.isGrayVersion,
            info.frameworkVersion.orEmpty(), info.groupId.orEmpty(), info.finStoreConfig.apiServer, System.currentTimeMillis(), params.orEmpty())
    }

    override fun tracePerformance(event: String?, params: String?) {
        // Trace events are only logged.
        FLog.d(TAG, "trace $event $params")
    }

    /** The host app's handler in this process answers. */
    override fun callInAppletProcess(p: FinAppProcess?, name: String, params: String?, callback: AppletCallback?) = onMain {
        val handler = FinAppProcessClient.mainProcessCallHandler
        // With no handler registered the caller gets code -1 and the call's name instead of
        // waiting forever.
        if (handler == null) {
            callback?.onError(-1, "no MainProcessCallHandler for $name")
            return@onMain
        }
        handler.onMainProcessCall(name, params, object : FinCallback<String> {
            override fun onSuccess(result: String?) {
                callback?.onSuccess(result)
            }

            override fun onError(code: Int, error: String?) {
                callback?.onError(code, error)
            }

            // Progress reports are not forwarded to the main process.
            override fun onProgress(status: Int, info: String?) {
            }
        })
    }

    /** The current page's WebView URL and user agent. */
    override fun getCurrentWebViewUrl(p: FinAppProcess?, callback: AppletCallback?) = onMain { host.getWebViewInfo(answer(callback)) }

    override fun sendToServiceJsBridge(p: FinAppProcess?, event: String, params: String?, viewId: Int, callback: AppletCallback?) =
        onMain { host.sendToServiceJSBridge(event, params, viewId, answer(callback)) }

    /** callJS: the event goes to the page's bridge, the current page's when viewId names none. */
    override fun sendToWebJsBridge(p: FinAppProcess?, event: String?, params: String?, viewId: Int, callback: AppletCallback?) = onMain {
        // A viewId that matches no page falls back to the current page; with no pages at all the
        // caller gets code -1.
        val page = host.getPageManager()?.findPageById(viewId) ?: host.getCurrentPage()
        val bridge = page?.pageBridge
        if (bridge == null) {
            callback?.onError(-1, "no page to call $event")
        } else {
            bridge.sendToPageJSBridge(event, params, page.pageId, answer(callback))
        }
    }

    override fun executeJavaScript(p: FinAppProcess?, script: String, callback: AppletCallback?) = onMain {
        // Before the service runs, or without one, the caller gets code -1.
        val service = host.serviceBridge
        if (service == null) {
            callback?.onError(-1, "the service is not running")
        } else {
            service.executeJavaScript(script, answer(callback))
        }
    }

    /**
     * The captured result is handed to the callback as the host delivers it.
     */
    override fun capturePicture(p: FinAppProcess?, wholePage: Boolean, callback: CaptureCallback?) =
        onMain { host.capturePicture(wholePage) { callback?.onResult(it) } }
}
