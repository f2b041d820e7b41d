/*
 * Creates the native player view for a Flutter platform view. The creation arguments arrive as a
 * map: the nested "playerConfig" map is parsed and applied to the injected player factory builder,
 * a custom domain is stored on the SDK, and the view gets its own method channel named after its
 * view id.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import com.baijiayun.BJYPlayerSDK
import com.baijiayun.bjyutils.log.LPLogger
import com.baijiayun.videoplayer.VideoPlayerFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Holds one builder for every view it creates, so each create call overwrites that builder's user
 * info and playback flags before building.
 */
class NativePlayerViewFactory(
    private val flutterEngine: FlutterEngine,
    private val videoPlayerFactoryBuilder: VideoPlayerFactory.Builder
) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        LPLogger.e("flutter-yjm","NativePlayerViewFactory create")
        (args as Map<*, *>).let {
            // "playerConfig" must be present and must be a map, or the cast throws.
            val playerConfig: HashMap<String, Any> = (it["playerConfig"] as HashMap<String, Any>)
            // This assigns a static field on the SDK class, so the domain from the most recently
            // created view stays in effect for later ones.
            BJYPlayerSDK.CUSTOM_DOMAIN = it["customDomain"] as String
            val videoPlayerConfig = parseVideoConfigJson(playerConfig)
            videoPlayerFactoryBuilder
                .setUserInfo(videoPlayerConfig.userId, videoPlayerConfig.userName)
                .setSupportBackgroundAudio(videoPlayerConfig.supportBackgroundAudio)
                .setSupportLooping(videoPlayerConfig.supportLooping)
                .setSupportBreakPointPlay(videoPlayerConfig.supportBreakPointPlay)
            // Only the presence of the key is checked. If "aspectRatio" is absent, the ratio is 1;
            // if it is present, its value must be an Int.
            val defaultRatio = if (it.contains("aspectRatio")) {
                it["aspectRatio"] as Int
            } else 1
            // Each view id gets its own channel. For example, view 3 listens on
            // "com.baijiayun.flutter.NativePlayerView_3", so several views do not share calls.
            val methodChannel =
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.baijiayun.flutter.NativePlayerView_${viewId}")

            // A null isLandscape from the config becomes false here. "vid", "token" and
            // "isOffline" must be present with the exact types cast below.
            return NativePlayerView(
                context,
                videoPlayerFactoryBuilder.build(),
                methodChannel,
                it["vid"] as String,
                it["token"] as String,
                videoPlayerConfig.isLandscape ?: false,
                it["isOffline"] as Boolean,
                defaultRatio
            )
        }
    }
}
