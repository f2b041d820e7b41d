/*
 * Connects a JavaScript background-audio API to a background audio service, using intents in one
 * direction and broadcasts in the other. Each invoke call is checked and turned into an intent for
 * BackgroundAudioService. The intent carries the app id, an action and the log flag, and is
 * started as a foreground or plain service depending on the OS level. Playback events come back as
 * broadcasts in this app id's category and are forwarded to the JS bridge. On Android 13+ with a
 * matching target SDK, each service start first asks for POST_NOTIFICATIONS, and starts that
 * arrive while a request is open are queued and replayed afterwards.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.TaskQueue
import org.json.JSONObject

internal class BackgroundAudioModule(private val host: Host) : BaseApi(host.activity) {

    /**
     * One lazy instance, so the receiver that is unregistered in onDestroy is the same object that
     * registerReceiver registered.
     */
    private val broadcastReceiver by lazy {
        BackgroundAudioReceiver()
    }

    private val lifecycleObserver by lazy {
        AudioLifecycleObserver()
    }

    /**
     * Set just before the first registration and checked by unregisterReceiver, so onDestroy only
     * unregisters a receiver that was actually registered.
     */
    private var receiverRegistered = false

    /**
     * Only the play branch of invoke sets this, so the lifecycle observer sends no stop request
     * unless play has been invoked.
     */
    private var playing = false

    // True while a POST_NOTIFICATIONS request is pending; later starts wait in pendingQueue
    private var awaitingPermission = false

    /**
     * Created on first use, when a start arrives while a permission request is open; it keeps the
     * queued starts in the order they were posted.
     */
    private var pendingQueue: TaskQueue? = null

    override fun apis(): Array<String> {
        return arrayOf(EVENT_INVOKE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        when (event) {
            EVENT_INVOKE -> {
                // Registration waits for the first invoke of any command rather than onCreate, so
                // nothing listens until the applet uses the audio API.
                if (!receiverRegistered) {
                    receiverRegistered = true
                    registerReceiver()
                }

                // A cname that matches none of the four branches is ignored and neither callback
                // method is called.
                when (param.optString(KEY_CNAME)) {
                    CNAME_PLAY -> {
                        // The flag is set before play validates its data, so a call that later
                        // fails validation still counts as playing for the lifecycle observer.
                        playing = true
                        play(param, callback)
                    }
                    CNAME_SEEK -> seek(param, callback)
                    CNAME_PAUSE -> pause(callback)
                    CNAME_STOP -> stop(callback)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        host.lifecycleRegistry.addObserver(lifecycleObserver)
    }

    override fun onDestroy() {
        unregisterReceiver()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(EVENT_MESSAGE)
            addAction(EVENT_PREV)
            addAction(EVENT_NEXT)
            // Using the app id as the category limits delivery to broadcasts tagged with this
            // host's app id; the permission from broadcastPermission is passed along when
            // registering.
            addCategory(host.appId)
        }
        context.registerReceiverCompat(broadcastReceiver, filter, context.broadcastPermission(), null)
    }

    private fun unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(broadcastReceiver)
        }
    }

    private fun play(args: JSONObject, callback: ICallback) {
        val data = args.optJSONObject(KEY_DATA)
        if (data == null || data.isEmpty()) {
            callback.fail("data is null!")
            return
        }

        // Network URLs are kept as they are, and any other value is resolved to a local absolute
        // path through appConfig. return@play leaves play itself, because let is inlined.
        val src = data.optString(KEY_SRC).let { origin ->
            if (origin.isBlank()) {
                callback.fail("src is empty!")
                return@play
            } else {
                if (URLUtil.isNetworkUrl(origin)) {
                    origin
                } else {
                    host.appConfig.getLocalFileAbsolutePath(context, origin)
                }
            }
        }

        // Checked again because path resolution can yield a blank string even when the original
        // src was not blank.
        if (src.isBlank()) {
            callback.fail("src is invalid!")
            return
        }

        val title = data.optString(KEY_TITLE).let { origin ->
            if (origin.isBlank()) {
                callback.fail("title is empty!")
                return@play
            } else {
                origin
            }
        }

        val epname = data.optString(KEY_EPNAME)
        val singer = data.optString(KEY_SINGER)
        // A missing cover is also passed through path resolution, but the extra is only added
        // below when the result is not blank.
        val coverImgUrl = data.optString(KEY_COVER_IMG_URL).let { origin ->
            if (URLUtil.isNetworkUrl(origin)) {
                origin
            } else {
                host.appConfig.getLocalFileAbsolutePath(context, origin)
            }
        }
        val startTime = data.optDouble(KEY_START_TIME, 0.0)
        // Clamped to the range 0.5 to 2.0 and sent as a Float: 3.0 becomes 2.0, 0.2 becomes 0.5,
        // and a missing value becomes 1.0.
        val playbackRate = data.optDouble(KEY_PLAYBACK_RATE, 1f.toDouble())
            .coerceAtLeast(0.5)
            .coerceAtMost(2.0)

        val intent = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(EXTRA_APP_ID, host.appId)
            putExtra(EXTRA_ACTION, ACTION_PLAY)
            putExtra(EXTRA_LOG_ENABLE, FLog.isEnableLog)
            putExtra(KEY_SRC, src)
            putExtra(KEY_TITLE, title)
            if (epname.isNotBlank()) {
                putExtra(KEY_EPNAME, epname)
            }
            if (singer.isNotBlank()) {
                putExtra(KEY_SINGER, singer)
            }
            if (coverImgUrl.isNotBlank()) {
                putExtra(KEY_COVER_IMG_URL, coverImgUrl)
            }
            putExtra(KEY_START_TIME, startTime)
            putExtra(KEY_PLAYBACK_RATE, playbackRate.toFloat())
        }
        // Success is reported right after the start is requested or queued, without waiting for
        // the permission prompt or the service.
        startService(intent, callback)

        callback.onSuccess(null)
    }

    private fun seek(args: JSONObject, callback: ICallback) {
        val data = args.optJSONObject(KEY_DATA)
        if (data == null || data.isEmpty()) {
            callback.fail("data is null!")
            return
        }

        // A missing currentTime seeks to 0.0.
        val currentTime = data.optDouble(KEY_CURRENT_TIME, 0.0)

        val intent = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(EXTRA_APP_ID, host.appId)
            putExtra(EXTRA_ACTION, ACTION_SEEK)
            putExtra(EXTRA_LOG_ENABLE, FLog.isEnableLog)
            putExtra(KEY_CURRENT_TIME, currentTime)
        }
        startService(intent, callback)

        callback.onSuccess(null)
    }

    private fun stop(callback: ICallback?) {
        val intent = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(EXTRA_APP_ID, host.appId)
            putExtra(EXTRA_ACTION, ACTION_STOP)
            putExtra(EXTRA_LOG_ENABLE, FLog.isEnableLog)
        }
        startService(intent, callback)

        callback?.onSuccess(null)
    }

    private fun pause(callback: ICallback) {
        val intent = Intent(context, BackgroundAudioService::class.java).apply {
            putExtra(EXTRA_APP_ID, host.appId)
            putExtra(EXTRA_ACTION, ACTION_PAUSE)
            putExtra(EXTRA_LOG_ENABLE, FLog.isEnableLog)
        }
        startService(intent, callback)

        callback.onSuccess(null)
    }

    /**
     * Sends {"method": method, "data": data} as the "backgroundAudioEvent" message to the service
     * JS bridge; the "data" key is left out when data is null.
     */
    private fun sendToJs(method: String, data: JSONObject? = null) {
        val obj = JSONObject().apply {
            put("method", method)
            data?.let {
                put("data", it)
            }
        }
        host.sendToServiceJSBridge("backgroundAudioEvent", obj.toString(), 0)
    }

    /**
     * All three outcomes run the completion, so the answer to the prompt never blocks the service
     * start; denial is only logged.
     */
    private fun requestPermissionThen(permissions: Array<String>, startServiceCompletion: () -> Unit) {
        host.activity.askForPermissions(*permissions).onGranted {
            startServiceCompletion()
        }.onDenied {
            FLog.d(TAG, "user not granted permission POST_NOTIFICATIONS")
            startServiceCompletion()
        }.onDisallowByApplet {
            FLog.d(TAG, "applet not granted permission POST_NOTIFICATIONS")
            startServiceCompletion()
        }.go()
    }

    /**
     * Builds the start step first, then either runs it at once, runs it behind a
     * notification-permission request, or queues it behind a request that is still open.
     */
    private fun startService(intent: Intent, callback: ICallback?) {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        val startServiceCompletion = startServiceCompletion@{
            // API 26+ must use startForegroundService for a service started while the app may be
            // in the background; older levels use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28+ with target 28+, a missing FOREGROUND_SERVICE declaration makes
                    // the callback fail and skips the start.
                    if (targetSdkVersion >= Build.VERSION_CODES.P) {
                        if (!context.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                            FLog.e(TAG, "BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE}")
                            callback?.fail("BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE}")
                            return@startServiceCompletion
                        }
                    }

                    // API 34+ with target 34+ also needs FOREGROUND_SERVICE_MEDIA_PLAYBACK
                    // declared; without it the callback fails and nothing starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            if (!context.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)) {
                                FLog.e(TAG, "BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK}")
                                callback?.fail("BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK}")
                                return@startServiceCompletion
                            }
                        }
                    }

                    // Exceptions thrown while starting are only printed, and the callback is not
                    // told.
                    try {
                        context.startForegroundService(intent)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                } else {
                    // API 26 and 27 need no manifest declaration check before a foreground start.
                    try {
                        context.startForegroundService(intent)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            } else {
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        // The prompt is used only when both the device and the target SDK are at API 33 or higher;
        // otherwise the start runs directly.
        if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Marks a request as open, asks once, then on any outcome starts this intent first and
            // drains the queue in posting order.
            val task = {
                awaitingPermission = true
                requestPermissionThen(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {
                    // The flag is cleared before the queued starts are replayed. They start
                    // without asking again: each new question would replace the open one and lose
                    // its start.
                    awaitingPermission = false
                    startServiceCompletion()
                    pendingQueue?.consumeAll { it.runnable.run() }
                }
            }

            // For example, if play then pause arrive before the prompt is answered, pause is
            // queued and its intent starts after play's.
            if (awaitingPermission) {
                (pendingQueue ?: TaskQueue().also {
                    pendingQueue = it
                }).post(startServiceCompletion)
            } else {
                task()
            }
        } else {
            startServiceCompletion()
        }
    }

    /**
     * Sent with no callback because it comes from the lifecycle, not from a JS call; it still goes
     * through the same permission and queue path.
     */
    private fun requestStopIfNotPaused() {
        val intent = Intent(context, BackgroundAudioService::class.java)
        intent.apply {
            putExtra(EXTRA_APP_ID, host.appId)
            putExtra(EXTRA_ACTION, ACTION_STOP_IF_NOT_PAUSE)
            putExtra(EXTRA_LOG_ENABLE, FLog.isEnableLog)
        }
        startService(intent, null)
    }

    private inner class BackgroundAudioReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                EVENT_MESSAGE -> {
                    // The !! throws if a message broadcast carries no event extra.
                    val event = intent.getStringExtra(KEY_EVENT)!!
                    val str = intent.getStringExtra(KEY_DATA)
                    // A non-null data extra must be valid JSON, or the JSONObject constructor
                    // throws a JSONException.
                    val data = if (str == null) null else JSONObject(str)

                    this@BackgroundAudioModule.sendToJs(event, data)
                    when (event) {
                        // onPlay and onStop switch the host's running-background-tasks flag on and
                        // off; other events are only forwarded.
                        EVENT_ON_PLAY -> host.lifecycle.setRunningBackgroundTasks(true)
                        EVENT_ON_STOP -> host.lifecycle.setRunningBackgroundTasks(false)
                    }
                }
                // Previous and next broadcasts carry no data and are forwarded as onPrev and
                // onNext with no data key.
                EVENT_PREV -> sendToJs(EVENT_ON_PREV)
                EVENT_NEXT -> sendToJs(EVENT_ON_NEXT)
            }
        }
    }

    private inner class AudioLifecycleObserver : LifecycleObserverAdapter() {

        /**
         * When the host stops, a stop-if-not-paused request goes to the service unless the app
         * config declares background audio as required.
         */
        override fun onStop() {
            if (!playing) return
            if (!host.appConfig.hasRequiredBackgroundAudio()) {
                requestStopIfNotPaused()
            }
        }
    }

    companion object {

        private const val TAG = "BackgroundAudioModule"

        // backgroundAudioManager
        private const val EVENT_INVOKE = "backgroundAudioManager"

        // cname
        private const val KEY_CNAME = "cname"

        /**
         * Values of the "cname" field that invoke dispatches on.
         */
        private const val CNAME_PLAY = "play"
        private const val CNAME_SEEK = "seek"
        private const val CNAME_PAUSE = "pause"
        private const val CNAME_STOP = "stop"

        // broadcast actions
        private const val EVENT_MESSAGE = "finclip.backgroundaudio.EVENT"
        /**
         * Broadcast actions that the receiver filters on, alongside the app id category.
         */
        private const val EVENT_PREV = "finclip.backgroundaudio.PREVIOUS"
        private const val EVENT_NEXT = "finclip.backgroundaudio.NEXT"

        // service intent extras
        private const val EXTRA_APP_ID = "appId"
        /**
         * Extras sent with every intent to the service; the action extra picks one of the service
         * actions below.
         */
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_LOG_ENABLE = "isLogEnable"

        // service actions
        private const val ACTION_PLAY = "play"
        /**
         * Service actions, sent in the action extra; stopIfNotPause is only sent from the
         * lifecycle observer.
         */
        private const val ACTION_SEEK = "seek"
        private const val ACTION_PAUSE = "pause"
        private const val ACTION_STOP = "stop"
        private const val ACTION_STOP_IF_NOT_PAUSE = "stopIfNotPause"

        // key
        private const val KEY_SRC = "src"
        private const val KEY_TITLE = "title"
        /**
         * Keys in the play and seek data objects, reused as extra names on the service intent.
         */
        private const val KEY_EPNAME = "epname"
        private const val KEY_SINGER = "singer"
        private const val KEY_COVER_IMG_URL = "coverImgUrl"
        private const val KEY_START_TIME = "startTime"
        private const val KEY_PLAYBACK_RATE = "playbackRate"
        private const val KEY_CURRENT_TIME = "currentTime"
        private const val KEY_DATA = "data"
        private const val KEY_EVENT = "event"

        // event
        private const val EVENT_ON_PREV = "onPrev"
        /**
         * Method names passed to sendToJs for navigation broadcasts; onPlay and onStop are also
         * checked against events relayed from the service.
         */
        private const val EVENT_ON_NEXT = "onNext"
        private const val EVENT_ON_STOP = "onStop"
        private const val EVENT_ON_PLAY = "onPlay"
    }
}
