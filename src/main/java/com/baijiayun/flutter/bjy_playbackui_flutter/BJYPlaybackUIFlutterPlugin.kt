/*
 * Bridges the Flutter method channel "bjy_playbackui_flutter" to the native playback SDK. Each
 * Dart call is dispatched by name to start online or local video and playback, to initialize the
 * SDK, or to drive a lazily created download manager. Activity lifecycle callbacks track the
 * current Activity, and every call is answered with notImplemented while none is attached.
 * "initSDK" sets up the SDK and registers the native player view factory with the shared player
 * builder. Player status, play time, errors and download task state are pushed back to Dart over
 * the same channel.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.app.Activity

import com.baijiayun.BJYPlayerSDK
import com.baijiayun.bjyutils.log.LPLogger
import com.baijiayun.download.DownloadManager
import com.baijiayun.livebase.context.LPError
import com.baijiayun.videoplayer.VideoPlayerFactory
import com.baijiayun.videoplayer.player.PlayerStatus
import com.baijiayun.videoplayer.ui.listener.CallbackManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.reactivex.disposables.CompositeDisposable

class BJYPlaybackUIFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that handles the communication between Flutter and native Android
    private lateinit var channel: MethodChannel
    /**
     * Set on attach and reattach and cleared on both detach callbacks; onMethodCall rejects calls
     * while this is null, which is what the later activity!! uses rely on.
     */
    private var activity: Activity? = null
    /**
     * Holds the subscriptions returned by the download calls so that detaching from the engine can
     * stop their callbacks.
     */
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Created once and shared: "initSDK" gives it the application context and hands this same
     * instance to the view factory, so views built later use that builder.
     */
    private val bjyVideoPlayerBuilder: VideoPlayerFactory.Builder by lazy {
        VideoPlayerFactory.Builder()
    }

    /**
     * Kept from onAttachedToEngine because "initSDK" registers the platform view factory later and
     * needs the binding's registry and engine.
     */
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    private var downloadManager: DownloadManager? = null
        get() {
            // Lazy getter: the manager is built from the current activity on first read. With no
            // activity the field stays null and the next read tries again. Once built it is reused
            // even after the activity changes.
            return if (field != null) {
                field
            } else {
                field = activity?.let { initDownloadManager(it) }
                field
            }
        }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bjy_playbackui_flutter")
        channel.setMethodCallHandler(this)
        this.flutterPluginBinding = flutterPluginBinding;
        LPLogger.e("flutter-yjm","onAttachedToEngine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // clear() disposes the current download subscriptions but leaves the container usable, so
        // downloads started after a later attach can still be added.
        disposables.clear()
        LPLogger.e("flutter-yjm","onDetachedFromEngine")
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        LPLogger.e("flutter-yjm","onAttachedToActivity activity=$activity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Between a configuration change and reattachment every incoming call is answered with
        // notImplemented.
        activity = null
        LPLogger.e("flutter-yjm","onDetachedFromActivityForConfigChanges")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        LPLogger.e("flutter-yjm","onReattachedToActivityForConfigChanges")
    }

    override fun onDetachedFromActivity() {
        activity = null
        LPLogger.e("flutter-yjm","onDetachedFromActivity")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (activity == null) {
            result.notImplemented()
            return
        }

        // A null result means the call could not be handled (e.g. no download manager)
        val handled: Any? = when (call.method) {
            "startVideo" -> {
                // Missing arguments fall back to an empty string and are passed on unchanged.
                val videoId = call.argument<String>("videoID") ?: ""
                val token = call.argument<String>("token") ?: ""
                val config = call.argument<HashMap<String, Any>>("videoConfig")
                // The player listener is installed again on each start call, so events from the
                // new player are forwarded to Dart.
                setPlayerListener()
                startVideo(activity!!, videoId, token, config)
            }
            "startLocalVideo" -> {
                val cacheKey = call.argument<String>("videoID") ?: ""
                val config = call.argument<HashMap<String, Any>>("videoConfig")
                setPlayerListener()
                startLocalVideo(activity!!, cacheKey, config)
            }
            "initSDK" -> {
                val customDomain = call.argument<String>("customDomain") ?: ""
                // The SDK is built on the application context, and an absent "customDomain" is
                // passed as an empty string.
                BJYPlayerSDK.Builder(activity!!.application)
                    .setCustomDomain(customDomain)
                    .build()

                bjyVideoPlayerBuilder.setContext(activity!!.application)
                // If the engine binding is missing, registration is skipped, the branch yields
                // null and the call is reported as notImplemented.
                flutterPluginBinding?.let { binding ->
                    binding.platformViewRegistry.registerViewFactory("flutter_bjy_player_view",
                        NativePlayerViewFactory(
                            binding.flutterEngine, bjyVideoPlayerBuilder
                        ))
                }
            }
            "startDownloadWithVideoID" -> downloadManager?.start(
                call.argument<String>("videoID") ?: ""
            )
            "downloadVideo" -> {
                val videoId = call.argument<String>("videoID") ?: ""
                val token = call.argument<String>("token") ?: ""

                downloadManager?.let {
                    // Each state map from the download is forwarded to Dart as
                    // "downloadTaskStateCallback". The returned disposable is kept so that
                    // detaching from the engine stops the forwarding.
                    it.downloadVideo(videoId, token) { data ->
                        channel.invokeMethod("downloadTaskStateCallback", data)
                    }
                }?.let {
                    // The value of add() becomes the branch value. If there is no manager, or
                    // downloadVideo returns null, the chain yields null and Dart gets
                    // notImplemented.
                    disposables.add(it)
                }
            }
            "startPlayback" -> {
                val roomId = call.argument<String>("roomID") ?: ""
                val roomToken = call.argument<String>("roomToken") ?: ""
                val config = call.argument<HashMap<String, Any>>("playbackConfig")
                setPlayerListener()
                startPlayback(activity!!, roomId, roomToken, config)
            }
            "downloadPlayback" -> {
                val roomId = call.argument<String>("roomID") ?: ""
                val sessionId = call.argument<String>("sessionID") ?: ""
                val token = call.argument<String>("token") ?: ""

                downloadManager?.let {
                    it.downloadPlayback(roomId, sessionId, token) { map ->
                        channel.invokeMethod("downloadTaskStateCallback", map)
                    }
                }?.let {
                    disposables.add(it)
                }
            }
            "startLocalPlayback" -> {
                val roomId = call.argument<String>("roomID") ?: ""
                val sessionId = call.argument<String>("sessionID") ?: ""
                val config = call.argument<HashMap<String, Any>>("playbackConfig")
                setPlayerListener()
                startLocalPlayback(activity!!, roomId, sessionId, config)
            }
            "getAllDownloadInfo" -> {
                // Answers directly with the info and returns, skipping the handled check below. A
                // missing manager therefore gives success(null) rather than notImplemented.
                result.success(downloadManager?.let { it.getAllDownloadInfo() })
                return
            }
            "startDownloadWithRoomIDAndSessionID" -> {
                val roomId = call.argument<String>("roomID") ?: ""
                val sessionId = call.argument<String>("sessionID") ?: ""
                downloadManager?.start(roomId, sessionId)
            }
            "pauseDownloadWithVideoID" -> downloadManager?.pause(
                call.argument<String>("videoID") ?: ""
            )
            "cancelDownloadWithVideoID" -> downloadManager?.let {
                it.cancelAndDelete(call.argument<String>("videoID") ?: "")
            }
            "pauseDownloadWithRoomIDAndSessionID" -> {
                downloadManager?.let {
                    it.pause(
                        call.argument<String>("roomID") ?: "",
                        call.argument<String>("sessionID") ?: ""
                    )
                }
            }
            "cancelDownloadWithRoomIDAndSessionID" -> {
                downloadManager?.let {
                    it.cancelAndDelete(
                        call.argument<String>("roomID") ?: "",
                        call.argument<String>("sessionID") ?: ""
                    )
                }
            }
            else -> {
                // Unknown method names return early so that no second reply is sent below.
                result.notImplemented()
                return
            }
        }
        // Exactly one reply is sent per handled call: success(null) or notImplemented, with no
        // payload in either case.
        if (handled == null) {
            result.notImplemented()
        } else {
            result.success(null)
        }
    }

    /**
     * Registers with the CallbackManager singleton a new anonymous listener that relays player
     * events to Dart on the shared channel.
     */
    private fun setPlayerListener() {
        LPLogger.e("flutter-yjm","setPlayerListener")
        CallbackManager.getInstance().setOuterPlayerListener(object : CallbackManager.OuterPlayerListener {
            override fun onPlayerStatusChanged(playerStatus: PlayerStatus) {
                LPLogger.e("flutter-yjm","onPlayerStatus")
                // The status is sent as the enum constant's name string.
                channel.invokeMethod("onPlayerStatus", playerStatus.name)
            }

            override fun onPlayTimeChanged(current: Int, duration: Int) {
                LPLogger.e("flutter-yjm","onPlayingTime")
                // For example, current 30 and duration 600 are sent as {"keepAlive": true,
                // "currentTime": 30, "duration": 600}.
                val data = HashMap<String, Any>()
                data["keepAlive"] = true
                data["currentTime"] = current
                data["duration"] = duration
                channel.invokeMethod("onPlayingTime", data)
            }

            override fun onPlayerError(error: LPError?) {
                LPLogger.e("flutter-yjm","onError")
                // Values are nullable because a null error sends both "code" and "message" as null
                // rather than skipping the event.
                val data = HashMap<String, Any?>()
                data["keepAlive"] = true
                data["code"] = error?.code
                data["message"] = error?.message
                channel.invokeMethod("onError", data)
            }
        })
    }
}
