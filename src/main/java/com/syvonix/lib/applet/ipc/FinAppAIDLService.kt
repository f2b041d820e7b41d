/*
 * Keeps a list of remote FinAppCallback binders that applet processes register, and forwards
 * requests to them. Clients reach the service through the binder returned from onBind, and
 * registerCallback and unregisterCallback add and remove entries. Every other method walks the
 * list inside a beginBroadcast/finishBroadcast pair while holding the list's monitor. Most
 * forwarding methods go through broadcastToCallbacks, which matches on process id and appId, or
 * calls every callback when no process is given. killAppletProcess and getAppInfo match on process
 * id alone, and canHandleProcess looks only at the first registered callback.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.AsyncTask
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.SystemClock
import com.syvonix.lib.applet.ipc.AppletCallback.ApiCallback
import com.syvonix.lib.applet.ipc.CaptureCallback.BitmapCallback2
import com.syvonix.lib.applet.modules.log.FLog

class FinAppAIDLService : Service() {

    /**
     * Each bind wraps this service in a new AppletIpcStub and hands out that stub's binder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return AppletIpcStub(this).asBinder()
    }

    /**
     * RemoteCallbackList drops entries whose hosting process dies. Every access here synchronizes
     * on this object, so only one broadcast from this class is open at a time.
     */
    private val callbackList = RemoteCallbackList<FinAppCallback>()

    /**
     * Answers only from the callback at index 0: true when its process id and appId both match and
     * that callback reports the applet running. An empty list, a mismatch or a remote failure
     * yields false.
     */
    fun canHandleProcess(process: FinAppProcess): Boolean {
        synchronized(callbackList) {
            val num = callbackList.beginBroadcast()
            FLog.d(TAG, "runRemoteCallbacks number : $num")
            // Even an empty broadcast is closed before returning, because RemoteCallbackList
            // rejects a new beginBroadcast while one is still open.
            if (num <= 0) {
                callbackList.finishBroadcast()
                return false
            }

            try {
                val first = callbackList.getBroadcastItem(0)
                try {
                    if (first.processId == process.processId) {
                        if (first.appId == process.appId)
                            // The finally block still closes the broadcast after this early
                            // return.
                            return first.isAppletRunning(process.appId)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            } finally {
                callbackList.finishBroadcast()
            }
        }
        return false
    }

    /**
     * Passing null sends this to every registered callback, with no process filter.
     */
    fun killDuplicateApplet(process: FinAppProcess) {
        broadcastToCallbacks(null) {
            it.killDuplicateApplet(process)
        }
    }

    /**
     * Matches on process id only, so every callback registered from that process is told to kill
     * it. A remote failure is printed and the loop continues with the remaining callbacks.
     */
    fun killAppletProcess(process: FinAppProcess) {
        synchronized(callbackList) {
            val num = callbackList.beginBroadcast()
            FLog.d(TAG, "runRemoteCallbacks number : $num")
            for (i in 0 until num) {
                try {
                    val item = callbackList.getBroadcastItem(i)
                    try {
                        if (item.processId == process.processId) {
                            item.killAppletProcess()
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                } catch (e: Throwable) {
                    // Only a failure outside the remote call reaches here. The broadcast is closed
                    // before rethrowing so later broadcasts can still begin.
                    callbackList.finishBroadcast()
                    throw e
                }
            }
            callbackList.finishBroadcast()
        }
    }

    fun registerCallback(callback: FinAppCallback) {
        synchronized(callbackList) {
            callbackList.register(callback)
        }
    }

    fun unregisterCallback(callback: FinAppCallback) {
        synchronized(callbackList) {
            callbackList.unregister(callback)
        }
    }

    /**
     * When p is null, consumer runs on every callback. Otherwise it runs only on callbacks whose
     * process id and appId match p's. If the first pass throws, the whole pass is
     * repeated once after 500 ms, so callbacks reached before the failure are invoked twice.
     */
    private fun broadcastToCallbacks(
            p: FinAppProcess?,
            consumer: (FinAppCallback) -> Unit
    ) {
        // A local function, so the delayed retry below can repeat exactly the same pass.
        fun runCallbacks() {
            synchronized(callbackList) {
                val num = callbackList.beginBroadcast()
                FLog.d(TAG, "runRemoteCallbacks number : $num")
                for (i in 0 until num) {
                    try {
                        if (p == null) {
                            val item = callbackList.getBroadcastItem(i)
                            consumer.invoke(item)
                        } else {
                            val item = callbackList.getBroadcastItem(i)
                            // Both ids must match, so a callback in the right process that hosts a
                            // different applet is skipped.
                            if (item.processId == p.processId && item.appId == p.appId) {
                                consumer.invoke(item)
                            }
                        }
                    } catch (e: Throwable) {
                        // Closing before rethrowing lets the retry's beginBroadcast succeed
                        // instead of being rejected as already in a broadcast.
                        callbackList.finishBroadcast()
                        throw e
                    }
                }
                callbackList.finishBroadcast()
            }
        }

        try {
            runCallbacks()
        } catch (e: Exception) {
            e.printStackTrace()
            (object : AsyncTask<Any?, Any?, Any?>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    SystemClock.sleep(500)
                    try {
                        runCallbacks()
                        FLog.d(TAG, "Delay runRemoteCallbacks")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return null
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun getPerformanceList(process: FinAppProcess, callback: AppletCallback) {
        broadcastToCallbacks(process) {
            it.getPerformanceList(callback)
        }
    }

    fun updateUserInfo(
        userId: String?,
        channel: String?,
        phone: String?,
        memberUserId: String?
    ) {
        // No process filter: every callback receives the new user fields, including nulls.
        broadcastToCallbacks(null) {
            it.updateUserInfo(userId, channel, phone, memberUserId)
        }
    }

    /**
     * Receivers are chosen by the process's ids, and the same process object is also passed
     * through to them.
     */
    fun moveTaskToFront(process: FinAppProcess, backAppId: String, data: String?) {
        broadcastToCallbacks(process) {
            it.moveTaskToFront(process, backAppId, data)
        }
    }

    fun closeApplet(process: FinAppProcess) {
        broadcastToCallbacks(process) {
            it.closeApplet(process)
        }
    }

    fun callInAppletProcess(
        process: FinAppProcess,
        name: String,
        params: String?,
        callback: ApiCallback?
    ) {
        broadcastToCallbacks(process) {
            it.callInAppletProcess(process, name, params, callback)
        }
    }

    fun getCurrentWebViewUrl(process: FinAppProcess, callback: ApiCallback) {
        broadcastToCallbacks(process) {
            it.getCurrentWebViewUrl(process, callback)
        }
    }

    fun sendToServiceJsBridge(
        process: FinAppProcess,
        event: String?,
        paramsJson: String?,
        viewId: Int?,
        callback: ApiCallback
    ) {
        broadcastToCallbacks(process) {
            // A null viewId is sent as 0, for example null gives 0 and 3 stays 3.
            it.sendToServiceJsBridge(process, event, paramsJson, viewId ?: 0, callback)
        }
    }

    fun sendToWebJsBridge(
        process: FinAppProcess,
        event: String?,
        paramsJson: String?,
        viewId: Int,
        callback: ApiCallback
    ) {
        // Unlike sendToServiceJsBridge, viewId is non-null here and is passed through unchanged.
        broadcastToCallbacks(process) {
            it.sendToWebJsBridge(process, event, paramsJson, viewId, callback)
        }
    }

    fun evaluateScript(process: FinAppProcess, script: String, callback: ApiCallback) {
        broadcastToCallbacks(process) {
            // The script is handed to the callback's executeJavaScript, and results come back
            // through the callback rather than a return value.
            it.executeJavaScript(process, script, callback)
        }
    }

    fun requestBitmap(
        process: FinAppProcess,
        wholePage: Boolean,
        callback: BitmapCallback2
    ) {
        // wholePage is forwarded as given, and the bitmap arrives later through BitmapCallback2.
        broadcastToCallbacks(process) {
            it.capturePicture(process, wholePage, callback)
        }
    }

    /**
     * Returns appInfo from the first callback whose process id matches. appId is not compared
     * here, unlike in broadcastToCallbacks.
     */
    fun getAppInfo(process: FinAppProcess): String? {
        synchronized(callbackList) {
            val num = callbackList.beginBroadcast()
            FLog.d(TAG, "runRemoteCallbacks number : $num")
            for (i in 0 until num) {
                try {
                    val item = callbackList.getBroadcastItem(i)
                    try {
                        if (item.processId == process.processId) {
                            val appInfo = item.appInfo
                            // The broadcast has to be closed before returning from inside the
                            // loop, since no finally block covers this path.
                            callbackList.finishBroadcast()
                            return appInfo
                        }
                        // A callback with another process id moves on to the next one without
                        // ending the lookup.
                        continue
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                } catch (e: Throwable) {
                    callbackList.finishBroadcast()
                    throw e
                }
                // a failing callback ends the lookup
                callbackList.finishBroadcast()
                return null
            }
            // Reached only when the list is empty, because any non-matching item returns null from
            // inside the loop.
            callbackList.finishBroadcast()
        }
        return null
    }

    /**
     * Asks every registered callback to sync, with no process filter.
     */
    fun syncProcesses() {
        broadcastToCallbacks(null) {
            it.syncProcess()
        }
    }

    fun reportEvent(process: FinAppProcess, event: String, paramsJson: String) {
        broadcastToCallbacks(process) {
            it.reportEvent(process, event, paramsJson)
        }
    }

    fun tracePerformance(process: FinAppProcess, event: String, paramsJson: String) {
        broadcastToCallbacks(process) {
            // Only event and paramsJson reach the callback. The process is used just to select the
            // receivers.
            it.tracePerformance(event, paramsJson)
        }
    }

    companion object {
        /**
         * The log tag used by every FLog.d call in this service.
         */
        private const val TAG = "FinAppAIDLService"
    }

}
