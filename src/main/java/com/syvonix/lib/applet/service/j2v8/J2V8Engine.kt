/*
 * Runs a mini-app's JavaScript service layer inside a J2V8 runtime and moves data and events
 * between that runtime and the Android host. initialize must run first, because it sets the
 * lateinit v8 handle. It also installs globals: the page-count scripts, navigator.userAgent, the
 * FinChatJSCore bridge methods that route to JsBridgeHandler, the Log functions and, for games,
 * proxy and NativeGlobal bindings. loadService then runs service.js and calls the game or non-game
 * init. loadPackages and loadPackageScripts run app scripts from package archives or from the root
 * directory through executeOnV8, and record each source key in scriptMap2. Timer requests from JS
 * arrive through dispatchCustomEvent, and byte data is passed by filling shared V8ArrayBuffer
 * globals and then calling window.bigData.
 */
package com.syvonix.lib.applet.service.j2v8

import android.text.TextUtils
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.core.config.FinAppContext
import com.syvonix.lib.applet.jsbridge.JsBridgeHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppEvents
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.UserAgentProvider
import com.syvonix.lib.applet.pkg.archive.PackageFiles
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.PageCountScripts
import com.syvonix.lib.applet.service.j2v8.timer.ScheduledTask
import com.syvonix.lib.applet.service.j2v8.timer.TimerScheduler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.StreamLoadUtils
import com.syvonix.lib.applet.utils.TaskQueue
import org.json.JSONObject
import java.io.File

abstract class J2V8Engine(appService: AppService) : AbsJSEngine(appService), IJ2V8Engine {

    companion object {
        private const val TAG = "J2V8Engine"
    }

    /**
     * Set only by initialize, so any member that touches v8 before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var v8: V8

    @Volatile
    protected var isReady = false

    /**
     * Allocated once by createArrayBuffer and exposed as the global "arraybuffer";
     * injectBigDataBuffer writes into it, and releaseArrayBuffer clears it so a later
     * createArrayBuffer can allocate again.
     */
    private var arrayBuffer: V8ArrayBuffer? = null
    /**
     * Exposed as the global "audioDataBuffer"; it is replaced whenever a different size is needed,
     * and each replacement is re-added under the same global name.
     */
    private var audioDataBuffer: V8ArrayBuffer? = null
    /**
     * The map is created on first access through scriptMap2.
     */
    private val scriptMapLazy = lazy { hashMapOf<String, String>() }
    /**
     * Created on demand by postTask or enqueueTask and set back to null by drainTasks; every
     * access holds the lock on this engine.
     */
    private var taskQueue: TaskQueue? = null

    /**
     * Created on first timer use; destroy reads timer, so it creates a scheduler if none exists
     * yet.
     */
    private val timerLazy = lazy { TimerScheduler() }

    protected fun initialize(v8: V8, userAgent: String) {
        this.v8 = v8

        // The context, the navigation-bar buttons and the limit config are all handed to
        // PageCountScripts.inject below.
        val appContext = FinAppContext.create(activity, appService.finAppConfig, appService.finAppInfo)
        // Null when the host is not an AppHost or has no navigation bar container.
        val buttons = (appService.host as? AppHost)
            ?.navigationBarContainer?.getButtonInfo()
        val limit = PageCountScripts.buildConfig(appService)

        PageCountScripts.inject(
            activity,
            v8,
            finAppConfig.pageCountLimit,
            appContext,
            launchParams.startParams,
            this.appConfig,
            buttons,
            limit
        )

        // The flag is stored as the string "true", not as a JS boolean.
        v8.add("isAndroidJ2V8", "true")
        val navigatorObject = V8Object(v8)
        val navigatorUA = UserAgentProvider.buildUserAgent(activity, userAgent)
        navigatorObject.add("userAgent", navigatorUA)
        v8.add("navigator", navigatorObject)
        // Closing releases only the Java-side handle; the JS global navigator keeps the object
        // alive. The same holds for the other close calls that follow an add.
        navigatorObject.close()

        val bridgeAdapter = JsBridgeHandler(appService, this)
        val jsCore = V8Object(v8)
        v8.add("FinChatJSCore", jsCore)

        injectGameBindings(v8)

        // registerJavaMethod uses these parameter types to find the matching method on
        // bridgeAdapter by reflection: publish methods take three Strings, and invoke methods take
        // two Strings and a primitive int.
        val publishSignature = arrayOf(String::class.java, String::class.java, String::class.java)
        val invokeSignature = arrayOf(String::class.java, String::class.java, Integer.TYPE)

        // Each bridge method is exposed on FinChatJSCore under the same name as its Java method.
        jsCore.registerJavaMethod(bridgeAdapter, "publishHandler", "publishHandler", publishSignature)
        jsCore.registerJavaMethod(bridgeAdapter, "webPublishHandler", "webPublishHandler", publishSignature)
        jsCore.registerJavaMethod(bridgeAdapter, "invokeHandler", "invokeHandler", invokeSignature)
        jsCore.registerJavaMethod(bridgeAdapter, "webInvokeHandler", "webInvokeHandler", invokeSignature)

        jsCore.close()

        val logobj = Log()
        // Each declared method of Log becomes a global function under its own name, with its
        // reflected parameter types, so d and testlog are callable directly from JS.
        Log::class.java.declaredMethods.forEach { method ->
            v8.registerJavaMethod(logobj, method.name, method.name, method.parameterTypes)
        }
    }

    private fun injectGameBindings(v8: V8) {
        // Bindings are added only for games, and only while the activity is still alive.
        if (!appInfo.isGame) return
        if (activity.isDestroyed) return

        // game代理
        v8.executeScript(
            "function nativeCreateProxy(obj) {\n" +
                    "    return new Proxy(obj, {\n" +
                    "        set: function (target, key, value) {\n" +
                    "            var oldValue = target[key];\n" +
                    "            if (oldValue == undefined) {\n" +
                    "                oldValue = null;\n" +
                    "            }\n" +
                    "            target[key] = value;\n" +
                    "            target.onPropertyUpdate(target, key, value, oldValue);\n" +
                    "            return true;\n" +
                    "        }\n" +
                    "    })\n" +
                    "}"
        )

        // Games also get a log object that exposes only d, as log.d.
        val logObject = V8Object(v8)
        val logImpl = Log()
        v8.add("log", logObject)
        logObject.registerJavaMethod(logImpl, "d", "d", arrayOf(String::class.java))
        logObject.close()

        // Requires the activity to be a FinAppHomeActivity, since the cast throws otherwise. The
        // queue's V8 object is published as the global NativeGlobal.
        val nativeGlobal = LifecycleTaskQueue.getOrCreate(activity as FinAppHomeActivity, this).createV8Object()
        v8.add("NativeGlobal", nativeGlobal)
        nativeGlobal.close()
    }

    /**
     * Clears pending queued tasks and cancels every scheduled timer; the V8 runtime and the array
     * buffers are not released here.
     */
    override fun destroy() {
        cancelTasks()
        timer.cancelAll()
    }

    /**
     * Empties the existing queue but keeps the queue object.
     */
    private fun cancelTasks() {
        synchronized(this) {
            taskQueue?.clear()
        }
    }

    /**
     * Inserts at the front, so when drained this runnable runs before any task already queued.
     */
    protected fun postTask(runnable: Runnable) {
        synchronized(this) {
            val queue = taskQueue ?: TaskQueue().also { taskQueue = it }
            queue.postAtFront(runnable)
        }
    }

    /**
     * Appends the runnable, keeping FIFO order relative to other enqueued tasks.
     */
    protected fun enqueueTask(runnable: Runnable) {
        synchronized(this) {
            val queue = taskQueue ?: TaskQueue().also { taskQueue = it }
            queue.post(runnable)
        }
    }

    /**
     * Hands each queued runnable to action in queue order while holding the lock, then drops the
     * queue so later posts start a fresh one; nothing happens if no queue exists.
     */
    protected fun drainTasks(action: (Runnable) -> Unit) {
        synchronized(this) {
            taskQueue?.consumeAll { task -> action(task.runnable) }
            taskQueue = null
        }
    }

    /**
     * Final, so subclasses cannot change it; every call throws.
     */
    final override fun unsupportedOperation() {
        throw UnsupportedOperationException()
    }

    open fun createArrayBuffer(bufferSize: Int) {
        // Only the first call allocates, and later calls ignore bufferSize until
        // releaseArrayBuffer resets the field.
        if (arrayBuffer == null) {
            val buffer = V8ArrayBuffer(v8, bufferSize)
            arrayBuffer = buffer
            v8.add("arraybuffer", buffer)
        }
    }

    /**
     * Allocates when absent and grows only when a larger size is asked for. Example: with a limit
     * of 4096, a request for 8192 closes the old buffer and makes a new one, while a request for
     * 1024 keeps the 4096 buffer.
     */
    override fun createAudioDataBuffer(size: Int) {
        val buffer = audioDataBuffer
        if (buffer == null) {
            val newBuffer = V8ArrayBuffer(v8, size)
            audioDataBuffer = newBuffer
            v8.add("audioDataBuffer", newBuffer)
        } else if (size > buffer.limit()) {
            buffer.close()
            val newBuffer = V8ArrayBuffer(v8, size)
            audioDataBuffer = newBuffer
            v8.add("audioDataBuffer", newBuffer)
        }
    }

    override fun dispatchCustomEvent(eventType: String?, paramStr: String?, eventPath: String?) {
        // Three timer event types are handled locally, and every other event goes to the base
        // implementation.
        when (eventType) {
            "custom_event_setTimeout" -> startTimeout(paramStr)
            "custom_event_setInterval" -> startInterval(paramStr)
            "custom_event_clearTimeout" -> clearTimeout(paramStr)
            else -> super.dispatchCustomEvent(eventType, paramStr, eventPath)
        }
    }

    /**
     * Runs with no source name.
     */
    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        executeOnV8(script, null, valueCallback)
    }

    override fun executeJavaScript(script: String, sourceUrl: String?, callback: ValueCallback<String>?) {
        executeOnV8(script, sourceUrl, callback)
    }

    /**
     * Writes the bytes from position zero into the shared arraybuffer, then calls window.bigData
     * with it wrapped as {buffer: arraybuffer} plus the dimensions. Nothing runs when
     * createArrayBuffer has not been called, and script errors are only logged.
     */
    open fun injectBigDataBuffer(target: String, buffer: ByteArray, width: Int, height: Int) {
        arrayBuffer?.rewind()
        arrayBuffer?.put(buffer)
        arrayBuffer?.apply {
            val script = "window.bigData({ target: '$target', data: { buffer: {buffer:arraybuffer}, width: $width, height: $height }})"
            try {
                v8.executeScript(script)
            } catch (throwable: Throwable) {
                FLog.e(TAG, "injectBigDataBuffer failed", throwable)
            }
        }
    }

    /**
     * Keeps the buffer exactly one frame long. Example: a 2048-byte frame followed by a 1024-byte
     * frame causes a reallocation, while two 2048-byte frames in a row reuse the buffer after a
     * rewind.
     */
    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, isLastFrame: Boolean) {
        val bufferSize = buffer.size
        val dataBuffer = audioDataBuffer
        if (dataBuffer == null || bufferSize != dataBuffer.limit()) {
            dataBuffer?.close()
            val newBuffer = V8ArrayBuffer(v8, buffer.size)
            audioDataBuffer = newBuffer
            v8.add("audioDataBuffer", newBuffer)
        } else {
            dataBuffer.rewind()
        }
        audioDataBuffer?.put(buffer)
        audioDataBuffer?.apply {
            // Unlike injectBigDataBuffer, this passes the buffer directly as data.buffer, together
            // with the last-frame flag.
            val script = "window.bigData({ target: '$target', data: { buffer: audioDataBuffer, isLastFrame: $isLastFrame}})"
            try {
                v8.executeScript(script)
            } catch (throwable: Throwable) {
                FLog.e(TAG, "injectAudioDataBuffer failed", throwable)
            }
        }
    }

    /**
     * The next injectAudioDataBuffer or createAudioDataBuffer call allocates a new buffer.
     */
    override fun releaseAudioDataBuffer() {
        audioDataBuffer?.close()
        audioDataBuffer = null
    }

    open fun releaseArrayBuffer() {
        arrayBuffer?.close()
        arrayBuffer = null
    }

    /**
     * Each triple is (file name, value, encoding). A value must be a String unless its encoding is
     * "binary", in which case it must be a ByteArray, and any other type throws
     * ClassCastException. JSONObject.quote turns each name into a valid JS string literal for the
     * generated script.
     */
    open fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any?, String>>, id: String) {
        val readZipData = V8Object(v8)

        // Each entry is exposed as readZipData[fileName] and described in the data array passed to window.bigData
        var strData = ""
        for (item in tripleList) {
            val itemKey = item.first
            val itemValue = item.second
            val itemEncode = item.third
            val quotedKey = JSONObject.quote(itemKey)
            val quotedEncode = JSONObject.quote(itemEncode)
            if (itemEncode != "binary") {
                readZipData.add(itemKey, itemValue as String)
                // For example, entries a.txt/utf8 and b.bin/binary produce data:
                // [{data:readZipData["a.txt"], fileName:"a.txt",
                // encode:"utf8"},{data:readZipData["b.bin"], fileName:"b.bin", encode:"binary"}].
                strData += "{data:readZipData[$quotedKey], fileName:$quotedKey, encode:$quotedEncode},"
            } else {
                val bytes = itemValue as ByteArray
                val v8ab = V8ArrayBuffer(v8, bytes.size)
                v8ab.put(bytes)
                readZipData.add(itemKey, v8ab)
                // The property keeps the buffer alive after its Java handle is closed.
                v8ab.close()
                strData += "{data:readZipData[$quotedKey], fileName:$quotedKey, encode:$quotedEncode},"
            }
        }
        // Drops the trailing comma; an empty list yields data: [].
        if (!TextUtils.isEmpty(strData)) {
            strData = strData.substring(0, strData.length - 1)
        }

        // Each call replaces the global readZipData, which stays set after this method returns
        // even though its handle is closed.
        v8.add("readZipData", readZipData)

        val script = "window.bigData({ target: '$target', id:'${id}' ,data: [$strData]})"
        try {
            v8.executeScript(script)
        } catch (throwable: Throwable) {
            FLog.e(TAG, "injectArrayBufferTriple failed", throwable)
        }
        readZipData.close()
    }

    /**
     * Same as injectArrayBufferTriple, except that one encoding applies to every entry, so all
     * values must be Strings, or all ByteArrays when the encoding is "binary".
     */
    open fun injectArrayBufferMap(target: String, map: Map<String, Any?>, encoding: String, id: String) {
        val readZipData = V8Object(v8)

        var strData = ""
        for ((itemKey, itemValue) in map) {
            val quotedKey = JSONObject.quote(itemKey)
            val quotedEncoding = JSONObject.quote(encoding)
            if (encoding != "binary") {
                readZipData.add(itemKey, itemValue as String)
                strData += "{data:readZipData[$quotedKey], fileName:$quotedKey, encode:$quotedEncoding},"
            } else {
                val bytes = itemValue as ByteArray
                val v8ab = V8ArrayBuffer(v8, bytes.size)
                v8ab.put(bytes)
                readZipData.add(itemKey, v8ab)
                v8ab.close()
                strData += "{data:readZipData[$quotedKey], fileName:$quotedKey, encode:$quotedEncoding},"
            }
        }
        if (!TextUtils.isEmpty(strData)) {
            strData = strData.substring(0, strData.length - 1)
        }

        v8.add("readZipData", readZipData)

        val script = "window.bigData({ target: '$target', id:'${id}' ,data: [$strData]})"
        try {
            v8.executeScript(script)
        } catch (throwable: Throwable) {
            FLog.e(TAG, "injectArrayBufferMap failed", throwable)
        }
        readZipData.close()
    }

    /**
     * The framework file bundled with the app is preferred. The stored copy is keyed by store name
     * and framework version. If neither exists the method returns early and initNonGame (or a
     * game's initGame) is skipped.
     */
    override fun loadService() {
        // Recorded without forcing an immediate report.
        appService.appEvents.track("load_service_start", reportNow = false)
        // Returns the bundled service.js bytes, or null when there are none.
        val buffer = StreamLoadUtils.readFrameworkFile(activity, appInfo, "script/service.js")
        if (buffer != null) {
            executeJavaScript(buffer.toString(Charsets.UTF_8))
        } else {
            val serviceJsFile = StorageUtil.getServiceJsFile(
                activity,
                appInfo.finStoreConfig.storeName,
                appInfo.frameworkVersion
            )
            if (!serviceJsFile.exists()) return

            val script = serviceJsFile.readText()
            executeJavaScript(script)
        }

        // Runs only after service.js has executed, so the init code can rely on what it defines.
        if (!appInfo.isGame) {
            initNonGame()
        } else {
            initGame()
        }
    }

    /**
     * Example: a task with taskId 3 and groupId 7 sends {"timeoutID":3,"callbackId":7} to the
     * service bridge.
     */
    private fun sendTimerEvent(eventType: String, timer: ScheduledTask) {
        val data = JSONObject()
            .put("timeoutID", timer.taskId)
            .put("callbackId", timer.groupId)
            .toString()
        appService.sendToServiceJSBridge(eventType, data)
    }

    /**
     * Blank scripts return without calling the callback, and a script that throws is logged and
     * also leaves the callback uncalled. A V8Array result is passed back as JSON text, any other
     * result as its toString, and a null result as null.
     */
    override fun executeOnV8(script: String, fileName: String?, callback: ValueCallback<String>?) {
        if (script.isBlank()) {
            return
        }

        executeSafely(v8) {
            var ret: Any? = null
            try {
                ret = executeScript(script, fileName)
            } catch (t: Exception) {
                t.printStackTrace()
                return@executeSafely
            }

            when (ret) {
                // Arrays are handed back to the callback as JSON text
                is V8Array -> {
                    var _parameter: V8Array? = null
                    var jsonObject: V8Object? = null

                    try {
                        // Uses the runtime's own JSON.stringify, so the text matches what JS
                        // itself would produce for the array.
                        jsonObject = this@J2V8Engine.v8.getObject("JSON")
                        _parameter = V8Array(this@J2V8Engine.v8).push(ret)

                        val result = jsonObject.executeFunction("stringify", _parameter)
                        callback?.onReceiveValue(result?.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Both handles are released whether or not stringify succeeded.
                        jsonObject?.close()
                        _parameter?.close()
                    }
                }
                else -> callback?.onReceiveValue(ret?.toString())
            }
        }
    }

    /**
     * In sub-package mode the source bytes are read through the host; otherwise the file is read
     * from the mini-app source root. The script's result is discarded, and the method always
     * returns null.
     */
    override fun evaluateFile(path: String): String? {
        val rootDir = appConfig.getMiniAppSourcePathWithoutSeparator(activity)
        if (PackageFiles.isSubPackageApp(appConfig.appId)) {
            val bytes = StreamLoadUtils.readSourceBytes(appService.host, path, rootDir)

            executeSafely(v8) {
                executeScript(String(bytes, Charsets.UTF_8))
            }
        } else {
            val file = File(rootDir, path)

            executeSafely(v8) {
                executeScript(file.readText())
            }
        }
        return null
    }

    /**
     * Requires a timeoutID key; a missing callbackId, delay or timer defaults to 0. Malformed JSON
     * is logged and ignored. Example: {"timeoutID":5,"callbackId":2,"delay":100} calls handler(5,
     * 2, 100, 0).
     */
    private fun parseTimerRequest(
        paramStr: String?,
        handler: (taskId: Int, requestId: Int, timeout: Long, timer: Long) -> Unit
    ) {
        if (paramStr.isNullOrBlank()) {
            return
        }
        val jsonObject = try {
            JSONObject(paramStr)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        jsonObject?.apply {
            if (!has("timeoutID")) {
                return
            }
            val taskId = optInt("timeoutID")
            val requestId = optInt("callbackId")
            val timeout = optLong("delay")
            val timer = optLong("timer")
            handler.invoke(taskId, requestId, timeout, timer)
        }
    }

    /**
     * The action sends onSetTimeout and then cancels its own task id, so the scheduler stops
     * tracking the finished task.
     */
    private fun startTimeout(paramStr: String?) {
        parseTimerRequest(paramStr) { taskId: Int, requestId: Int, timeout: Long, period: Long ->
            timer.scheduleOnce(
                ScheduledTask(
                    taskId = taskId,
                    groupId = requestId,
                    delay = timeout,
                    period = period,
                    action = { task ->
                        sendTimerEvent("onSetTimeout", task)
                        timer.cancelTask(task.taskId)
                    }
                )
            )
        }
    }

    /**
     * The parameter is a bare integer string such as "5", and any text that is not an integer is
     * ignored. The task is cancelled by id, whether it was started as a timeout or as an interval.
     */
    private fun clearTimeout(paramStr: String?) {
        if (paramStr.isNullOrBlank()) {
            return
        }
        val taskId = try {
            paramStr.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val actualId = taskId ?: return
        timer.cancelTask(actualId)
    }

    /**
     * Uses the request's "timer" value as the period. Each firing sends onSetInterval, and the
     * task keeps running until clearTimeout or destroy cancels it.
     */
    private fun startInterval(paramStr: String?) {
        parseTimerRequest(paramStr) { taskId: Int, requestId: Int, timeout: Long, period: Long ->
            timer.schedulePeriodic(
                ScheduledTask(
                    taskId = taskId,
                    groupId = requestId,
                    delay = timeout,
                    period = period,
                    action = { task ->
                        sendTimerEvent("onSetInterval", task)
                    }
                )
            )
        }
    }

    override fun loadPackageScripts(packages: List<Package>, valueCallback: ValueCallback<String>) {
        val manager = subPackageManager
        val rootDir = manager.getRootDir()
        if (PackageFiles.isSubPackageApp(appConfig.appId)) {
            val grouped = groupPackages(packages)
            for ((packageName, pendingLoadFiles) in grouped) {
                manager.markPackagesLoaded(pendingLoadFiles)
                val packageSize = PackageFiles.getPackageSize("${rootDir.absolutePath}${File.separator}$packageName${StorageUtil.emptySuffix}")
                pendingLoadFiles.forEach { filename ->
                    val content = PackageFiles.readPackageEntry(packageSize, filename)
                    if (content != null) {
                        val scriptKey = "http://app/$filename"
                        // Sub-package entries map to their entry name, whereas plain files below
                        // map to their absolute path.
                        scriptMap2[scriptKey] = filename
                        executeOnV8(String(content, Charsets.UTF_8), scriptKey)
                    }
                }
            }
        } else {
            val pendingLoadFiles = getPackageFileNames(packages)
            for (filename in pendingLoadFiles) {
                val file = File(rootDir, filename)
                if (file.exists()) {
                    val scriptKey = "http://app/${file.name}"
                    scriptMap2[scriptKey] = file.absolutePath
                    executeOnV8(file.readText(), scriptKey)
                }
            }
        }
        valueCallback.onReceiveValue(null)
    }

    /**
     * Runs one shared bootstrap script at most once: common.app.js under lazy loading, otherwise
     * pageframe.js. The name is marked loaded before it is read, so a missing file is not retried.
     * Then every package script runs as in loadPackageScripts, but without a callback.
     */
    override fun loadPackages(result: List<Package>) {
        val manager = subPackageManager
        val rootDir = manager.getRootDir()
        if (appInfo.isLazyLoading) {
            if (!manager.isLoaded("common.app.js")) {
                manager.markLoaded("common.app.js")
                if (PackageFiles.isSubPackageApp(appConfig.appId)) {
                    for (pkg in result) {
                        val isLoaded = manager.isPackageLoaded(pkg)
                        val isIndependent = pkg.independent ?: false
                        // The bootstrap script is taken from the first package that is already
                        // loaded or independent, and the loop stops there even if that archive has
                        // no such entry.
                        if (isLoaded || isIndependent) {
                            val packageSize = PackageFiles.getPackageSize("${rootDir.absolutePath}${File.separator}${pkg.name}${StorageUtil.emptySuffix}")
                            PackageFiles.readPackageEntry(packageSize, "common.app.js")?.let {
                                executeJavaScript(String(it, Charsets.UTF_8))
                            }
                            break
                        }
                    }
                } else {
                    val file = File(rootDir, "common.app.js")
                    if (file.exists()) {
                        executeJavaScript(file.readText())
                    }
                }
            }
        } else {
            if (!manager.isLoaded("pageframe.js")) {
                manager.markLoaded("pageframe.js")
                if (PackageFiles.isSubPackageApp(appConfig.appId)) {
                    for (pkg in result) {
                        val isLoaded = manager.isPackageLoaded(pkg)
                        val isIndependent = pkg.independent ?: false
                        if (isLoaded || isIndependent) {
                            val packageSize = PackageFiles.getPackageSize("${rootDir.absolutePath}${File.separator}${pkg.name}${StorageUtil.emptySuffix}")
                            PackageFiles.readPackageEntry(packageSize, "pageframe.js")?.let {
                                executeJavaScript(String(it, Charsets.UTF_8))
                            }
                            break
                        }
                    }
                } else {
                    val file = File(rootDir, "pageframe.js")
                    if (file.exists()) {
                        executeJavaScript(file.readText())
                    }
                }
            }
        }

        if (PackageFiles.isSubPackageApp(appConfig.appId)) {
            val packageGroups = groupPackages(result)
            for ((packageName, pendingLoadFiles) in packageGroups) {
                manager.markPackagesLoaded(pendingLoadFiles)
                val packageSize = PackageFiles.getPackageSize("${rootDir.absolutePath}${File.separator}$packageName${StorageUtil.emptySuffix}")
                pendingLoadFiles.forEach { filename ->
                    val content = PackageFiles.readPackageEntry(packageSize, filename)
                    if (content != null) {
                        val scriptKey = "http://app/${filename}"
                        scriptMap2[scriptKey] = filename
                        executeOnV8(String(content, Charsets.UTF_8), scriptKey)
                    }
                }
            }
        } else {
            val filenames = getPackageFileNames(result)
            for (filename in filenames) {
                // Unlike loadPackageScripts, plain files are marked loaded here one by one, even
                // when the file does not exist.
                manager.markLoaded(filename)
                val file = File(rootDir, filename)
                if (file.exists()) {
                    val scriptKey = "http://app/${file.name}"
                    scriptMap2[scriptKey] = file.absolutePath
                    executeOnV8(file.readText(), scriptKey)
                }
            }
        }
    }

    private val timer: TimerScheduler
        get() = timerLazy.value

    /**
     * Maps each script's source key to its entry name or file path; it is filled by the package
     * loaders.
     */
    val scriptMap2: HashMap<String, String>
        get() = scriptMapLazy.value

    /**
     * Its methods are exposed to JS by reflection in initialize, and for games d is also reachable
     * as log.d.
     */
    class Log {
        fun d(msg: String) {
            FLog.d(TAG, "log d: $msg")
        }

        /**
         * The arguments are joined with single spaces, so testlog("a", 1) logs "log message: a 1".
         */
        fun testlog(vararg message: Any?) {
            FLog.d(TAG, "log message: ${message.joinToString(" ")}")
        }
    }
}
