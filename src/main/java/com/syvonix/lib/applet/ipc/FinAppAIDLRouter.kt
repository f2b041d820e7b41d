/*
 * Routes work from the host app to applet processes through a bound service. init binds
 * FinAppAIDLService and queues a process sync. Service calls made through invokeAidlServiceMethod
 * wait in a list until onServiceConnected drains it, so they run in the order they were submitted.
 * Per-applet actions wait in a map keyed by appId until onFinAppProcessAvailable reports that
 * applet's process. openApplet looks up the applet's process in ProcessRegistry and decides
 * whether to reuse, replace or allocate one, then starts an activity with JSON extras or embeds a
 * host page.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.HostPageManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.addClearTopFlag
import com.syvonix.lib.applet.modules.ext.addFlagIf
import com.syvonix.lib.applet.modules.ext.addNewTaskFlag
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.overridePendingTransition
import com.syvonix.lib.applet.modules.ext.startActivity
import com.syvonix.lib.applet.modules.ext.toIntOrZero
import com.syvonix.lib.applet.modules.ext.valueOrDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.utils.MainThreadUtil
import com.syvonix.lib.applet.utils.PeriodicExecutor
import com.google.gson.Gson
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

object FinAppAIDLRouter {

    private const val TAG = "FinAppAIDLRouter"

    /**
     * Built on first use; it serialises the merged config and the applet info into the strings
     * passed to the launched activity or host page.
     */
    private val gSon by lazy { Gson() }

    /**
     * Set in onServiceConnected and never cleared on disconnect, so direct callers check
     * serviceConnected as well as null.
     */
    private var service: FinAppAIDLService? = null

    /**
     * True only between the connect and disconnect callbacks; it decides whether
     * invokeAidlServiceMethod runs a call now or queues it.
     */
    private var serviceConnected = false

    /**
     * Actions waiting for a given appId's process; filled by checkFinAppProcessAndRunAction and
     * drained once per appId by runPendingForProcess.
     */
    private val pendingFinAppActions: ConcurrentHashMap<String, MutableList<(FinAppProcess) -> Unit>> by lazy { ConcurrentHashMap() }

    /**
     * Service calls made while unbound, or while earlier calls still wait; runPendingActions runs
     * them in insertion order.
     */
    private val pendingFinAppAidlServiceMethods: CopyOnWriteArrayList<() -> Unit> by lazy { CopyOnWriteArrayList() }

    /**
     * Binding is asynchronous, so the sync that syncProcesses queues runs only after
     * onServiceConnected fires.
     */
    fun init(application: Application) {
        bindAidlService(application)
        syncProcesses(application)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceConnected = true
            FLog.d(TAG, "onServiceConnected")
            // Only an AppletIpcStub binder yields a service object; any other binder leaves
            // service null, and the queued lambdas' safe calls then do nothing.
            this@FinAppAIDLRouter.service =
                (service as? AppletIpcStub)?.service
            // Drains the calls queued before the bind, such as the syncFinAppProcesses call queued
            // by init.
            runPendingActions()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // With the flag cleared, later invokeAidlServiceMethod calls queue again until the
            // next connect.
            serviceConnected = false
            FLog.d(TAG, "onServiceDisconnected")
        }
    }

    private fun bindAidlService(application: Application) {
        val packageName = application.packageName
        val intent = Intent(application, FinAppAIDLService::class.java)
            .setPackage(packageName)
            .setAction("${packageName}.action.APP_AIDL_SERVER")
        // BIND_AUTO_CREATE creates the service if it is not already running; the intent names the
        // class explicitly and also carries the package and an action built from the package name.
        application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun syncProcesses(application: Application) {
        ProcessRegistry.init(application)
        // The registry is initialised first; syncProcesses is queued until the service is
        // bound.
        invokeAidlServiceMethod("syncFinAppProcesses") {
            service?.syncProcesses()
        }
    }

    /**
     * Touches only the local registry; the service is not told.
     */
    fun removeAppProcess(appId: String) {
        ProcessRegistry.removeProcess(appId)
    }

    /**
     * Not queued: while unbound, or when appId has no registered process, the call does nothing.
     */
    fun killAppletProcess(appId: String) {
        (service ?: return).takeIf { serviceConnected }?.let { theService ->
            ProcessRegistry.findProcess(appId)?.let {
                theService.killAppletProcess(it)
            }
        }
    }

    /**
     * Flushes any actions that navigateBackApp queued for this process's appId before the process
     * was known.
     */
    fun onFinAppProcessAvailable(finAppProcess: FinAppProcess) {
        FLog.d(TAG, "onFinAppProcessAvailable $finAppProcess")
        runPendingForProcess(finAppProcess)
    }

    /**
     * Returns false while unbound, instead of waiting for the bind.
     */
    fun canHandleProcess(finAppProcess: FinAppProcess): Boolean {
        return ((service ?: return false).takeIf { serviceConnected }
            ?.canHandleProcess(finAppProcess) ?: return false)

    }

    /**
     * Synchronized on the router object. The list is copied and its map entry removed before
     * running, so a later dispatch for the same appId finds nothing pending and runs at once.
     */
    @Synchronized
    private fun runPendingForProcess(process: FinAppProcess) {
        val pair = pendingFinAppActions[process.appId] ?: return
        // An empty list returns without being removed; checkFinAppProcessAndRunAction treats empty
        // the same as absent.
        if (pair.isEmpty()) return
        val backup = pair.toList()
        pendingFinAppActions.remove(process.appId)
        backup.forEach { action ->
            action.invoke(process)
        }
    }

    @Synchronized
    private fun runPendingActions() {
        // Clearing before running means an action that itself calls invokeAidlServiceMethod sees
        // an empty queue while connected and runs straight away.
        val backup = pendingFinAppAidlServiceMethods.toList()
        pendingFinAppAidlServiceMethods.clear()
        backup.forEach { action ->
            action.invoke()
        }
    }

    // Runs at once only while bound and nothing is queued, so calls keep their order.
    private fun invokeAidlServiceMethod(methodName: String, action: () -> Unit) {
        FLog.d(TAG, "invokeFinAppAidlServiceMethod $methodName, $serviceConnected")
        if (serviceConnected) {
            if (pendingFinAppAidlServiceMethods.isEmpty()) {
                action.invoke()
                return
            }
        }
        // Example: connected with two calls still queued, a third call goes behind them rather
        // than overtaking them.
        pendingFinAppAidlServiceMethods += action
    }

    /**
     * Unlike runActionForSdkApi, this path never times out; the action waits until the process is
     * reported.
     */
    private fun dispatchAction(finAppId: String, action: (FinAppProcess) -> Unit) {
        checkFinAppProcessAndRunAction(finAppId, action)
    }

    /**
     * Runs the action immediately only when the process is registered and nothing is pending for
     * that appId; otherwise it appends. Example: with no process, action a is stored as [a] and
     * runs when onFinAppProcessAvailable reports the process; if the process exists but [a] is
     * still pending, b becomes [a, b] and keeps its turn.
     */
    private fun checkFinAppProcessAndRunAction(finAppId: String, action: (FinAppProcess) -> Unit) {
        val process = ProcessRegistry.findProcess(finAppId)
        FLog.d(TAG, "checkFinAppProcessAndRunAction process is $process")
        var pair = pendingFinAppActions[finAppId]
        if (process == null) {
            if (pair == null) {
                pair = mutableListOf(action)
                pendingFinAppActions[finAppId] = pair
            } else {
                pair.add(action)
            }
        } else {
            if (pair.isNullOrEmpty()) {
                action.invoke(process)
            } else {
                pair.add(action)
            }
        }
    }

    /**
     * Unlike dispatchAction, nothing is stored: when the process is missing, the registry is
     * polled through PeriodicExecutor on the main thread, and noFinAppProcess is called if polling
     * ends without a process.
     */
    fun runActionForSdkApi(
            appId: String,
            action: (FinAppProcess) -> Unit,
            noFinAppProcess: () -> Unit
    ) {
        var process = ProcessRegistry.findProcess(appId)
        FLog.d(TAG, "checkFinAppProcessAndRunActionForSdkApi process is $process")
        if (process == null) {
            // Poll until the process shows up; report if it never does.
            PeriodicExecutor.scheduleWithCompletion(
                { _: Long, executor: ScheduledExecutorService ->
                    process = ProcessRegistry.findProcess(appId)
                    FLog.d(TAG, "checkFinAppProcessAndRunActionForSdkApi the process is $process")
                    if (process != null) {
                        // The executor is shut down before the action runs, so the action runs
                        // once; process is non-null by then, so the completion block skips
                        // noFinAppProcess.
                        executor.shutdown()
                        action.invoke(process!!)
                    }
                },
                {
                    if (process == null) {
                        noFinAppProcess.invoke()
                    }
                },
                100L,
                0L,
                100L,
                onMainThread = true
            )
        } else {
            action.invoke(process!!)
        }
    }

    /**
     * Returns null while unbound or when appId has no registered process; otherwise returns the
     * service's answer for that process.
     */
    fun getProcessInfo(appId: String): String? {
        return (service ?: return null).takeIf { serviceConnected }
            ?.let { theService ->
                val process = ProcessRegistry.findProcess(appId) ?: return null
                return theService.getAppInfo(process)
            }
    }

    /**
     * Unlike the invokeAidlServiceMethod calls, this update is dropped, not queued, while unbound.
     */
    fun updateUserInfo(
            userId: String?,
            channel: String?,
            phone: String?,
            memberUserId: String?
    ) {
        (service ?: return).takeIf { serviceConnected }
                ?.updateUserInfo(userId, channel, phone, memberUserId)
    }

    /**
     * Two waits in a row: first for appId's process through dispatchAction, then for the bind
     * through invokeAidlServiceMethod.
     */
    fun navigateBackApp(appId: String, backAppId: String, data: String?) {
        dispatchAction(appId) {
            notifyNavigateBack(it, backAppId, data)
        }
    }

    private fun notifyNavigateBack(srcProcess: FinAppProcess, backAppId: String, data: String?) {
        invokeAidlServiceMethod("onNavigateBackApp") {
            service?.moveTaskToFront(srcProcess, backAppId, data)
        }
    }

    /**
     * Offline store configs record nothing. Empty fields in finAppInfo fall back to the applet
     * info held by appletApiManager, and a sequence of -1 takes the stored sequence, or stays -1
     * if there is none. Any exception is printed and swallowed, so reporting never stops a launch.
     */
    private fun reportStartEvent(context: Context, finAppInfo: FinAppInfo) {
        try {
            if (finAppInfo.finStoreConfig.isOffline) {
                return
            }

            finAppInfo.startParams?.scene.nullToEmpty()
            finAppInfo.startParams?.shareDepth.toIntOrZero()
            val finAppletInfo =
                    FinAppClient.appletApiManager.getAppletInfo(finAppInfo.appId)
            eventRecorder.recordOpen(
                finAppInfo.appId.nullToEmpty(),
                finAppInfo.appVersion.valueOrDefault(finAppletInfo?.appVersion.nullToEmpty()),
                (if (finAppInfo.sequence == -1) finAppletInfo?.sequence ?: -1 else finAppInfo.sequence),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion.valueOrDefault(finAppletInfo?.frameworkVersion.nullToEmpty()),
                finAppInfo.groupId.valueOrDefault(finAppletInfo?.groupId.nullToEmpty()),
                finAppInfo.finStoreConfig.apiServer,
                System.currentTimeMillis(),
                finAppInfo.from
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        finAppExtensionWhiteList: List<String>? = null,
        error: Error? = null,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?,
        componentCallback: ComponentCallback? = null
    ) {
        // Looked up once here; the branches below compare the requested modes and type against
        // this record.
        val finAppProcess = ProcessRegistry.findProcess(finAppInfo.appId)

        // Reports the start, stamps launchTime and serialises both objects, then either embeds the
        // applet or starts an activity. The activity path asserts activityName and
        // hasSameAppProcess non-null; only the embedded path may omit them.
        fun start(
            activityName: String? = null,
            hasSameAppProcess: Boolean? = null
        ) {
            reportStartEvent(context, finAppInfo)

            finAppInfo.launchTime = System.currentTimeMillis()

            // The non-null assertion throws if no merged config comes back for this appId.
            val newConfig = FinAppClient.getMergedFinAppConfig(finAppInfo.appId, finAppInfo.startParams)!!
            val configJson = gSon.toJson(newConfig)
            val finAppInfoJson = gSon.toJson(finAppInfo)

            if (componentCallback != null) {
                // On the embedded path the context must be a FragmentActivity, or this cast
                // throws.
                launchHostActivity(
                    context as FragmentActivity,
                    configJson,
                    finAppInfoJson,
                    newConfig,
                    finAppInfo,
                    finAppExtensionWhiteList,
                    error,
                    isSingleTask,
                    isSingleProcess,
                    componentCallback
                )
                return
            }

            startActivityWithExtras(
                context,
                activityName!!,
                configJson,
                finAppInfoJson,
                finAppExtensionWhiteList,
                hasSameAppProcess!!,
                error,
                isSingleTask,
                isSingleProcess
            )
        }

        // Embedding through a component callback skips all process reuse and replacement logic.
        if (componentCallback != null) {
            start()
            return
        }

        // No process is registered for this appId. A process name is allocated; if another applet
        // already occupies it, that applet is finished first. The start passes false, so
        // CLEAR_TASK is added when not single-task.
        if (finAppProcess == null) {
            val activityName =
                ProcessRegistry.allocateProcessName(
                    context,
                    isSingleProcess,
                    finAppInfo.fromAppId
                )
            val finAppProcessByName = ProcessRegistry.findProcessByName(activityName)
            if (finAppProcessByName != null) {
                finishApplet(context, finAppProcessByName)
            }
            start(activityName, false)
        } else {
            val finAppActivityName = finAppProcess.activityName
            // Only records whose activity name begins with FinAppHomeActivity's class name are
            // reused; anything else reports ErrorCodeIncorrectProjectType to the callback and
            // starts nothing.
            if (finAppActivityName.startsWith(FinAppHomeActivity::class.java.name)) {
                val activityName: String
                val hasSameAppProcess: Boolean
                // A matching process mode reuses the existing activity name; a mismatch allocates
                // a new one.
                val sameProcess = isSingleProcess == finAppProcess.isSingleProcess
                if (sameProcess) {
                    activityName = finAppProcess.activityName
                    hasSameAppProcess = true
                } else {
                    activityName =
                        ProcessRegistry.allocateProcessName(
                            context,
                            isSingleProcess,
                            finAppInfo.fromAppId
                        )
                    hasSameAppProcess = false
                }
                // Example: the existing process is single-process and single-task, the request
                // asks for the same, appType matches and there is no force update, so the applet
                // restarts in place with hasSameAppProcess true. A different appType or a force
                // update finishes it and starts afresh after a delay; any mode mismatch finishes
                // it and starts immediately.
                if (sameProcess && isSingleTask == finAppProcess.isSingleTask) {
                    if ((finAppInfo.appType == finAppProcess.appType || finAppInfo.isLocalApplet) &&
                        !finAppInfo.isForceUpdate) {
                        start(activityName, true)
                    } else {
                        finishApplet(context, finAppProcess)
                        // Finishing may drop the registry entry, so the same process record is
                        // registered again 50 ms later on the main thread, just before the fresh
                        // start.
                        MainThreadUtil.getMainHandler().postDelayed({
                            ProcessRegistry.registerProcess(finAppProcess)
                            start(activityName, false)
                        }, 50)
                    }
                } else {
                    finishApplet(context, finAppProcess)
                    start(activityName, false)
                }
            } else {
                callback?.onError(
                    Error.ErrorCodeIncorrectProjectType,
                    context.getString(
                        R.string.fat_incorrect_project_type,
                        2
                    )
                )
            }
        }
    }

    private fun startActivityWithExtras(
        context: Context,
        activityName: String,
        finAppConfigStr: String,
        finAppInfoStr: String,
        finAppExtensionWhiteList: List<String>? = null,
        hasSameAppProcess: Boolean,
        error: Error?,
        isSingleTask: Boolean,
        isSingleProcess: Boolean
    ) {
        // Both JSON strings travel as extras, and the target activity is resolved by class name
        // within this package.
        val intent = Intent()
            .setClassName(context, activityName)
            .putExtra("finAppConfig", finAppConfigStr)
            .putExtra("finAppInfo", finAppInfoStr)
        finAppExtensionWhiteList?.let { finAppExtensionWhiteListValue ->
            val extensionWhiteList = ArrayList<String>()
            extensionWhiteList.addAll(finAppExtensionWhiteListValue)
            intent.putStringArrayListExtra(
                "finAppExtensionWhiteList",
                extensionWhiteList
            )
        }
        // Orientation is copied only from Activity contexts; other contexts send no orientation
        // extra.
        if (context is Activity) {
            intent.putExtra("requestedOrientation", context.requestedOrientation)
        }
        intent.putExtra("hostAppNightMode", AppCompatDelegate.getDefaultNightMode())
            .putExtra("sessionId", FinAppClient.sessionId)
            .putExtra("error", error)
            .putExtra("isSingleTask", isSingleTask)
            .putExtra("isSingleProcess", isSingleProcess)
        // Single-task launches keep their intent flags unchanged. Otherwise NEW_TASK and CLEAR_TOP
        // are added, plus CLEAR_TASK when no matching process was reused. Example: a freshly
        // allocated process clears its task, while a same-mode relaunch keeps the existing task.
        if (!isSingleTask) {
            intent.addNewTaskFlag()
            intent.addClearTopFlag()
            intent.addFlagIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) {
                !hasSameAppProcess
            }
        }
        intent.startActivity(context)
        // The shared transition animation is applied right after the start call.
        context.overridePendingTransition(
            activityTransitionAnim.enterAnim,
            activityTransitionAnim.exitAnim
        )
    }

    private fun launchHostActivity(
        activity: FragmentActivity,
        finAppConfigStr: String,
        finAppInfoStr: String,
        finAppConfig: FinAppConfig,
        finAppInfo: FinAppInfo,
        finAppExtensionWhiteList: List<String>? = null,
        error: Error?,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        componentCallback: ComponentCallback
    ) {
        val appId = finAppInfo.appId
        // An existing controller for this appId is reopened with the same arguments instead of
        // building a new page; FinAppEnv is set up first on both paths.
        HostPageManager.findController(appId)?.let { controller ->
            FinAppEnv.setup(finAppConfig, isSingleProcess)
            controller.open(
                activity,
                finAppInfo,
                isSingleTask,
                isSingleProcess,
                finAppExtensionWhiteList,
                error,
                finAppConfigStr,
                finAppInfoStr,
                componentCallback
            )
            return
        }

        FinAppEnv.setup(finAppConfig, isSingleProcess)
        val hostPage = HostPageManager.createHost(
            activity,
            finAppInfo,
            isSingleTask,
            isSingleProcess,
            finAppExtensionWhiteList,
            error,
            finAppConfigStr,
            finAppInfoStr,
            componentCallback
        )
        // The host page view is wrapped in a full-size FrameLayout and handed to the callback
        // before start() runs, so the callback receives the container before the page starts.
        val container = FrameLayout(activity)
        container.addView(hostPage.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        componentCallback.onComponentCreated(ComponentHolder(container))
        hostPage.start()
    }

    /**
     * Single-task processes are closed through the service, queued if unbound. Other processes
     * have their task looked up by activity name and removed. Below Lollipop, or when no task
     * matches, nothing happens.
     */
    fun finishApplet(context: Context, process: FinAppProcess) {
        if (process.isSingleTask) {
            closeApplet(process)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }
            val task = ProcessRegistry.findAppTask(context, process.activityName)
            if (task != null) {
                task.finishAndRemoveTask()
                FLog.d(TAG, "finishApplet: $task")
            }
        }
    }

    fun closeApplet(finAppProcess: FinAppProcess) {
        invokeAidlServiceMethod("closeApplet") {
            service?.closeApplet(finAppProcess)
        }
    }

    /**
     * Like the wrappers below, the call is forwarded once bound and queued until then; the method
     * name string only labels the log line.
     */
    fun tracePerformance(finAppProcess: FinAppProcess, event: String, params: String) {
        invokeAidlServiceMethod("tracePerformanceEvent") {
            service?.tracePerformance(finAppProcess, event, params)
        }
    }

    fun killDuplicateApplet(finAppProcess: FinAppProcess) {
        invokeAidlServiceMethod("killDuplicateApplet") {
            service?.killDuplicateApplet(finAppProcess)
        }
    }

    fun capturePicture(
        finAppProcess: FinAppProcess,
        enableCursor: Boolean,
        bitmapCallback: CaptureCallback.BitmapCallback2
    ) {
        // The bitmap comes back through bitmapCallback, not as a return value.
        invokeAidlServiceMethod("capturePicture") {
            service?.requestBitmap(finAppProcess, enableCursor, bitmapCallback)
        }
    }

    /**
     * The script's result arrives through callback; nothing is returned here.
     */
    fun executeJavaScript(
        finAppProcess: FinAppProcess,
        script: String,
        callback: AppletCallback.ApiCallback
    ) {
        invokeAidlServiceMethod("serviceExecuteJavaScript") {
            service?.evaluateScript(finAppProcess, script, callback)
        }
    }

    /**
     * webViewId is a required Int here but nullable in sendToServiceJsBridge.
     */
    fun sendToWebJsBridge(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        apiCallback: AppletCallback.ApiCallback
    ) {
        invokeAidlServiceMethod("sendToWebJSBridge") {
            service?.sendToWebJsBridge(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    fun sendToServiceJsBridge(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int?,
        apiCallback: AppletCallback.ApiCallback
    ) {
        invokeAidlServiceMethod("sendToServiceJSBridge") {
            service?.sendToServiceJsBridge(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    fun getCurrentWebViewUrl(finAppProcess: FinAppProcess, apiCallback: AppletCallback.ApiCallback) {
        invokeAidlServiceMethod("getCurrentWebViewURL") {
            service?.getCurrentWebViewUrl(finAppProcess, apiCallback)
        }
    }

    fun callInAppletProcess(
        finAppProcess: FinAppProcess,
        name: String,
        params: String?,
        callback: AppletCallback.ApiCallback?
    ) {
        invokeAidlServiceMethod("callInAppletProcess") {
            service?.callInAppletProcess(finAppProcess, name, params, callback)
        }
    }

    /**
     * Results arrive through the AppletCallback; nothing is returned here.
     */
    fun getPerformanceList(finAppProcess: FinAppProcess, callback: AppletCallback) {
        invokeAidlServiceMethod("getPerformanceList") {
            service?.getPerformanceList(finAppProcess, callback)
        }
    }

    fun reportEvent(finAppProcess: FinAppProcess, eventId: String, data: String) {
        invokeAidlServiceMethod("reportEvent") {
            service?.reportEvent(finAppProcess, eventId, data)
        }
    }

    /**
     * Clears only the registry; actions already waiting in either pending queue are kept.
     */
    fun clearAllProcesses() {
        ProcessRegistry.clear()
    }

}
