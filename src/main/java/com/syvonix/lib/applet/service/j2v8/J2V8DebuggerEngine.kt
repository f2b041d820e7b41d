/*
 * Runs the applet service's JavaScript on a J2V8 runtime owned by a dedicated HandlerThread and
 * relays debugger protocol messages between the inspector side and that runtime. A main-looper
 * handler takes control messages. MSG_INIT_V8_THREAD builds the thread and runtime,
 * MSG_ENGINE_READY and MSG_APP_VISIBLE set engineReady, and MSG_TIME_OUT carries protocol JSON
 * that is filtered and then forwarded to the V8 thread as MSG_ON_CDP. Script execution and buffer
 * work are posted to the V8 thread. Scripts that arrive before both isReady and engineReady are
 * set wait in the task queue until runPendingTasks posts them. destroy clears both handlers,
 * releases the runtime on its own thread and then quits that thread.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.script.inspector.DebuggerMethods
import com.syvonix.lib.applet.script.inspector.RuntimeMethods
import com.syvonix.lib.applet.script.inspector.V8Inspector
import com.syvonix.lib.applet.script.inspector.V8Messenger
import com.syvonix.lib.applet.script.remote.RemoteDebugger
import com.syvonix.lib.applet.script.urls.ScriptUrlMap
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.CpuUtils
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject

class J2V8DebuggerEngine(appService: AppService) : J2V8Engine(appService) {

    companion object {
        /**
         * MSG_ON_CDP is handled only by v8ThreadHandler. Every other code is handled by
         * mainHandler.
         */
        private const val MSG_TIME_OUT = 1
        private const val MSG_CREATE_ROOM = 2
        private const val MSG_INIT_V8_THREAD = 3
        private const val MSG_ENGINE_READY = 4
        private const val MSG_APP_VISIBLE = 5
        private const val MSG_ON_CDP = 6
    }

    /**
     * Written on the main thread by mainHandler and read on v8Thread inside initV8Thread's
     * runnable, so it is volatile to make the write visible across threads.
     */
    @Volatile
    private var engineReady = false
    private val bridgeTag = "J2V8DebuggerEngine"
    /**
     * The next three lateinit fields are only assigned once MSG_INIT_V8_THREAD has been handled,
     * and v8Messenger only once the runtime exists on v8Thread. Methods that use them directly
     * must not run before that, which is why destroy checks isInitialized.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var mainHandler: Handler
    private lateinit var v8Messenger: V8Messenger
    private lateinit var v8ThreadHandler: Handler

    /**
     * mainHandler is built first so it exists before anything else can send it messages; the
     * native library is then loaded from the path StorageUtil builds for the device CPU ABI.
     */
    init {
        initMainHandler()
        try {
            // If loading throws, the error is only logged.
            System.load(
                StorageUtil.getNamedDirPath(
                    activity.applicationContext,
                    CpuUtils.getCpuAbi()
                )
            )
        } catch (e: Throwable) {
            FLog.e("J2V8DebuggerEngine", "load j2v8 so failed", e)
        }
    }

    /**
     * Runs only when both flags are set. It can be reached from mainHandler or from v8Thread,
     * whichever sets its flag last.
     */
    private fun runPendingTasks() {
        if (isReady && engineReady) {
            drainTasks { v8ThreadHandler.post(it) } // 把未完成的任务交给 v8 线程执行
        }
    }

    private fun initMainHandler() {
        // Bound to the main looper, so protocol filtering in clearTimeout and V8Inspector calls
        // run on the main thread.
        mainHandler = object: Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_TIME_OUT -> {
                        // obj is the raw protocol JSON string; an empty string is ignored by
                        // clearTimeout.
                        val j2V8params = msg.obj as String
                        clearTimeout(j2V8params)
                    }
                    MSG_CREATE_ROOM -> {
                        val roomNumber = msg.obj as String
                        V8Inspector.createRoom(roomNumber)
                    }
                    MSG_INIT_V8_THREAD -> initV8Thread()
                    MSG_ENGINE_READY -> {
                        engineReady = true
                        runPendingTasks()
                    }
                    // Same as MSG_ENGINE_READY, but the inspector is told the app is visible only
                    // after the pending tasks have been posted.
                    MSG_APP_VISIBLE -> {
                        engineReady = true
                        runPendingTasks()
                        V8Inspector.onAppVisible()
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. The runtime itself is created inside a runnable posted to v8Thread,
     * so the J2V8 runtime is created and later used on that one thread.
     */
    private fun initV8Thread() {
        handlerThread = HandlerThread("v8Thread")
        handlerThread.start()
        v8ThreadHandler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    MSG_ON_CDP -> {
                        v8Messenger.dispatchProtocolMessage(msg.obj as String)
                    }
                }
            }
        }
        V8Inspector.setScriptUrlMap(ScriptUrlMap(this))
        // userAgent is read here on the main thread and captured by the runnable. When it is
        // empty, a WebView is created for appInfo before it is read again.
        var userAgent = FinAppEnv.userAgent
        if (TextUtils.isEmpty(userAgent)) {
            appService.webViewManager.createWebView(appInfo)
            userAgent = FinAppEnv.userAgent
        }
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                val v8 = V8.createV8RuntimeForSyvonix(
                    null, StorageUtil.getNamedDirPath(
                        activity.applicationContext,
                        CpuUtils.getCpuAbi()
                    )
                )
                this@J2V8DebuggerEngine.v8 = v8
                v8Messenger = V8Messenger(v8, mainHandler)
                V8Inspector.attach(v8Messenger, v8ThreadHandler)
                initialize(v8, userAgent)
                // isReady is set before engineReady is checked, so any runPendingTasks call from
                // here on can pass the isReady test.
                isReady = true
                // If engineReady is already set, the service loads now. Otherwise loading waits in
                // the task queue until runPendingTasks drains it.
                if (engineReady) {
                    loadService()
                } else {
                    postTask(object : Runnable {
                        override fun run() {
                            loadService()
                        }
                    })
                }
                // Needed when engineReady was set before isReady. In that case mainHandler's
                // earlier runPendingTasks call saw isReady false and drained nothing, so queued
                // tasks are posted only from here.
                runPendingTasks() //执行未完成的任务
            }
        })
    }

    /**
     * These buffer overrides post the base implementation to v8Thread so the runtime is only
     * touched there. Unlike executeOnV8 they do not queue while the engine is not ready, and they
     * need v8ThreadHandler to be initialized.
     */
    override fun createAudioDataBuffer(size: Int) {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.createAudioDataBuffer(size)
            }
        })
    }

    /**
     * Queued messages are removed before release is posted, so the release is the only job left on
     * v8Thread. quitSafely still lets it run before the looper stops. J2V8's release(false) skips
     * the memory-leak report.
     */
    override fun destroy() {
        super.destroy()
        if (this::mainHandler.isInitialized) {
            mainHandler.removeCallbacksAndMessages(null)
        }
        if (this::v8ThreadHandler.isInitialized) {
            v8ThreadHandler.removeCallbacksAndMessages(null)
            v8ThreadHandler.post(object : Runnable {
                override fun run() {
                    v8.release(false)
                }
            })
        }
        try {
            if (this::handlerThread.isInitialized) {
                handlerThread.quitSafely()
            }
        }catch (e: Throwable){
            FLog.e("J2V8DebuggerEngine", "quit handler", e)
        }
        // With isReady false, later executeOnV8 calls are queued rather than posted to the stopped
        // thread.
        isReady = false
    }

    override fun getBridgeTag(): String = bridgeTag


    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, flag: Boolean) {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.injectAudioDataBuffer(target, buffer, flag)
            }
        })
    }

    override fun releaseAudioDataBuffer() {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.releaseAudioDataBuffer()
            }
        })
    }

    /**
     * Only for appType "remoteDebug". The channel id and url are null when debugInfo is null.
     * activity must be a FinAppHomeActivity or the cast throws. RemoteDebugger gets mainHandler so
     * its messages are handled on the main thread.
     */
    override fun initRemoteDebug() {
        if (appInfo.appType == "remoteDebug") {
            val debugInfo = appInfo.debugInfo
            RemoteDebugger.connect(activity as FinAppHomeActivity, appId, debugInfo?.channelId, debugInfo?.url)
            RemoteDebugger.setHandler(mainHandler)
        }
    }

    override fun executeOnV8(
        script: String, tag: String?, callback: ValueCallback<String>?
    ) {
        // Blank scripts are dropped, and the callback is never invoked for them.
        if (script.isBlank()) {
            return
        }
        if (!isReady || !engineReady) {
            // The queued runnable calls the base implementation directly, because runPendingTasks
            // later posts it to v8Thread.
            enqueueTask(object : Runnable {
                override fun run() {
                    super@J2V8DebuggerEngine.executeOnV8(script, tag, callback)
                }
            })
            return
        }
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                // Runs any still-queued tasks inline first, so earlier scripts run before this
                // one. For example, if A and B were queued and a caller sees both flags set before
                // runPendingTasks has drained the queue, then C posted here runs A and B first,
                // then C.
                drainTasks(ImmediateRunner)
                super@J2V8DebuggerEngine.executeOnV8(script, tag, callback)
            }
        })
    }

    /**
     * Executor for drainTasks that runs each task right away on the calling thread.
     */
    private object ImmediateRunner : (Runnable) -> Unit {
        fun runRunnable(runnable: Runnable) {
            runnable.run()
        }

        override fun invoke(p1: Runnable) {
            runRunnable(p1)
        }
    }

    /**
     * Filters one protocol message on the main thread. The single ignored Runtime method is
     * dropped, and the script-source request is answered through v8Messenger without reaching V8.
     * Breakpoint set, breakpoint remove and resume are also passed to V8Inspector before
     * forwarding. Everything else goes to v8Thread as MSG_ON_CDP. Malformed JSON or a missing
     * "method" makes JSONObject throw JSONException.
     */
    private fun clearTimeout(j2V8params: String) {
        if (j2V8params != "") {
            val j2v8param = JSONObject(j2V8params as String)
            val method = j2v8param.getString("method")
            if (method.startsWith("Runtime")) {
                if (method == RuntimeMethods.ignoredMethod) {
                    return
                }
            }
            if (method == DebuggerMethods.scriptSourceMethod) {
                // optLong gives 0 when "id" is absent.
                val id = j2v8param.optLong("id")
                v8Messenger.sendResponse(id, method, j2v8param.optJSONObject("params"))
                return
            }
            if (method == DebuggerMethods.setBreakpointMethod) {
                V8Inspector.onMethod(method, j2v8param)
            }
            if (method == DebuggerMethods.removeBreakpointMethod) {
                V8Inspector.onMethod(method, j2v8param)
            }
            if (method == DebuggerMethods.resumeMethod) {
                V8Inspector.onMethod(method, j2v8param)
            }
            // The original string is forwarded unchanged, after any V8Inspector notification
            // above.
            v8ThreadHandler.sendMessage(v8ThreadHandler.obtainMessage(MSG_ON_CDP, j2V8params))
        }
    }


    override fun createArrayBuffer(size: Int) {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.createArrayBuffer(size)
            }
        })
    }

    override fun injectArrayBufferTriple(
        target: String,
        tripleList: List<Triple<String, Any?, String>>,
        id: String
    ) {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.injectArrayBufferTriple(target, tripleList, id)
            }
        })
    }

    /**
     * Like the other buffer overrides, this only moves the base call onto v8Thread.
     */
    override fun injectArrayBufferMap(
        target: String,
        map: Map<String, Any?>,
        encoding: String,
        id: String
    ) {
        v8ThreadHandler.post(object : Runnable {
            override fun run() {
                super@J2V8DebuggerEngine.injectArrayBufferMap(target, map, encoding, id)
            }
        })
    }
}
