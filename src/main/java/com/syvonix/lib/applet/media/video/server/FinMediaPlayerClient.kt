/*
 * Picks one media player implementation when the object is first used and hands out new players
 * from it on each getMediaPlayer call. If both the plugin factory class and the IjkMediaPlayer
 * class load by name, the plugin factory is created reflectively; otherwise the built-in Android
 * factory stays. The config is built lazily with the builder's default settings.
 */
package com.syvonix.lib.applet.media.video.server

import android.util.Log

import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayerFactory

internal object FinMediaPlayerClient {

    val finMediaPlayerConfig: FinMediaPlayerConfig by lazy {
        FinMediaPlayerConfig.newBuilder()
            .build()
    }

    /**
     * The Android factory is assigned before init runs, so the field always holds a factory even
     * when no plugin is found.
     */
    private var mediaPlayerFactory: AbsFinMediaPlayerFactory<out AbsFinMediaPlayer> = FinAndroidMediaPlayerFactory()

    init {
        initMediaPlayerFactory()
    }

    private fun initMediaPlayerFactory() {
        if (hasIjkPlayer()) {
            Log.d(TAG, "initMediaPlayerFactory hasIjkPlayer")
            mediaPlayerFactory = Class.forName("com.syvonix.finclip.plugins.media.player.ijk.FinIjkMediaPlayerFactory")
                .newInstance() as AbsFinMediaPlayerFactory<out AbsFinMediaPlayer>
        } else {
            mediaPlayerFactory = FinAndroidMediaPlayerFactory()
        }
    }

    fun getMediaPlayer(): AbsFinMediaPlayer = mediaPlayerFactory.createPlayer()

    fun hasIjkPlayer(): Boolean {
        var factoryClazz: Class<*>? = null
        var ijkClazz: Class<*>? = null
        try {
            factoryClazz = Class.forName("com.syvonix.finclip.plugins.media.player.ijk.FinIjkMediaPlayerFactory")
        } catch (e: Throwable) {
        }
        try {
            ijkClazz = Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer")
        } catch (e: Throwable) {
        }
        // Each lookup catches any Throwable, so a class that is absent or fails to link just
        // leaves its reference null. A plugin is used only when both lookups succeed.
        return factoryClazz != null && ijkClazz != null
    }

    private fun hasExoPlayer(): Boolean {
        return false
    }

    const val TAG = "FinMediaPlayerClient"
}
