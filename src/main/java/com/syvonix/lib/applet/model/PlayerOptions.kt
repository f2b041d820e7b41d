/*
 * Holds a video player's settings, most of them nullable, and turns them into Android visibility
 * values, defaults and resolved file paths. The getters read the var fields on each call, so a
 * changed field takes effect on the next read. getSource turns src into a web URL or a checked
 * local media file and reports failures to the page as an onVideoError event. Seeking to the
 * initial time happens once: setInitialTimeWillWork arms it, and getInitialTimeInMillSeconds runs
 * its callback only while it is armed. The extensions at the end return false or GONE when there
 * is no options object.
 */
package com.syvonix.lib.applet.model

import android.util.Patterns
import android.view.View
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.stream.load.StreamLoadManager
import com.syvonix.lib.applet.modules.ext.getMimeType
import com.syvonix.lib.applet.modules.ext.isMissing
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StreamLoadUtils
import org.json.JSONObject
import java.io.File

data class PlayerOptions(
    var controls: Boolean?,
    val danmuBtn: Boolean?,
    val enableDanmu: Boolean?,
    var autoplay: Boolean?,
    var danmuList: List<DanmuItem>?,
    var loop: Boolean?,
    var muted: Boolean?,
    var initialTime: Float?,
    var direction: Int?,
    var showProgress: Boolean?,
    var showFullscreenBtn: Boolean?,
    var showPlayBtn: Boolean?,
    var showCenterPlayBtn: Boolean?,
    var enableProgressGesture: Boolean?,
    var objectFit: String?,
    var poster: String?,
    var showMuteBtn: Boolean?,
    var title: String?,
    var playBtnPosition: String?,
    var enablePlayGesture: Boolean?,
    var autoPauseIfNavigate: Boolean?,
    var autoPauseIfOpenNative: Boolean?,
    var vslideGesture: Boolean?,
    var vslideGestureInFullscreen: Boolean?,
    var showCastingButton: Boolean?,
    var pictureInPictureMode: List<String>?,
    var pictureInPictureShowProgress: Boolean?,
    var enableAutoRotation: Boolean?,
    var showScreenLockButton: Boolean?,
    var showSnapshotButton: Boolean?,
    var showBackgroundPlaybackButton: Boolean?,
    var backgroundPoster: String?,
    var position: Position?,
    var videoPlayerId: String,
    var src: String?,
    var hide: Boolean?,
    var duration: Float?,
    var isSameLayer: Boolean = false
) {

    companion object {
        private const val TAG = "PlayerOptions"

        /**
         * GONE also removes the view from the layout, not just from sight.
         */
        private fun visibility(show: Boolean) = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Null until setInitialTimeWillWork is called; true means the seek is armed, false means it
     * has been used.
     */
    private var willInitialTimeWork: Boolean? = null

    /**
     * Shown unless showPlayBtn or controls is explicitly false; null counts as true, so both unset
     * gives VISIBLE.
     */
    val bottomPlayBtnVisibility: Int
        get() = visibility(showPlayBtn != false && controls != false)

    val centerPlayBtnVisibility: Int
        get() = visibility(showCenterPlayBtn != false && controls != false)

    /**
     * Unlike the play buttons, this is shown only when danmuBtn is explicitly true; null hides it.
     */
    val danmuBtnVisibility: Int
        get() = visibility(danmuBtn == true)

    val danmuViewVisibility: Int
        get() = visibility(isDanmuEnable)

    val fullscreenBtnVisibility: Int
        get() = visibility(showFullscreenBtn != false)

    /**
     * Converts seconds to milliseconds and truncates; null gives 0, and 2.5 gives 2500.
     */
    val durationInMillSeconds: Int
        get() = ((duration ?: 0f) * 1000).toInt()

    val mutedBtnVisibility: Int
        get() = visibility(showMuteBtn == true)

    val playButtonPosition: String
        get() = playBtnPosition ?: "bottom"

    val isAutoRotationEnable
        get() = enableAutoRotation == true

    val isDanmuEnable
        get() = enableDanmu == true

    val isPopMode
        get() = pictureInPictureMode?.contains("pop") == true

    val isPushMode
        get() = pictureInPictureMode?.contains("push") == true

    /**
     * A list holding both "pop" and "push" makes both mode getters true.
     */
    fun hasSetPIPMode() = isPushMode || isPopMode

    /**
     * Null means enabled; only an explicit false turns the gesture off.
     */
    val isProgressGestureEnable
        get() = enableProgressGesture != false

    /**
     * The callback runs only while the seek is armed. A true result marks the seek as done; false
     * keeps it armed for a later call. For example, initialTime 1.5 passes 1500, and null passes
     * 0.
     */
    fun getInitialTimeInMillSeconds(callback: (initialTimeInMillSeconds: Int) -> Boolean) {
        if (willInitialTimeWork == true) {
            if (callback(((initialTime ?: 0f) * 1000).toInt())) {
                willInitialTimeWork = false
            }
        }
    }

    /**
     * Only "fill" and "cover" pass through; null or any other value becomes "contain". The cast
     * turns the branch's nullable type into String.
     */
    val fitMode: String
        get() = when (objectFit) {
            "fill", "cover" -> objectFit
            else -> "contain"
        } as String

    fun setInitialTimeWillWork() {
        willInitialTimeWork = true
    }

    /**
     * Does nothing when src is null or empty. When a local lookup fails, only the error event is
     * sent and the callback is not called.
     */
    fun getSource(pageCore: PageCore, callback: (String) -> Unit) {

        // Sends the failure to the page as a JSON onVideoError event on the
        // custom_event_onVideoEvent channel.
        fun sendError(error: String) {
            FLog.d(TAG, "getSource sendError $error")
            val data = JSONObject()
                .put("eventName", "onVideoError")
                .put("videoPlayerId", videoPlayerId)
                .put("errMsg", error)
                .toString()
            pageCore.subscribeHandler("custom_event_onVideoEvent", data)
        }

        if (src.isNullOrEmpty()) {
            return
        }

        val oSrc = src!!

        fun getLocalPath(): String? {
            val appConfig = pageCore.host.appConfig
            var file: File? = null
            // With stream loading on, the stream-loaded copy is tried first, and the app's local
            // file is used when that copy does not exist.
            if (StreamLoadManager.isStreamLoadEnabled(appConfig.appId)) {
                file = StreamLoadUtils.getSourceFile(pageCore.host, oSrc)
                if (!file.exists()) {
                    file = appConfig.getLocalFile(pageCore.context, oSrc)
                }
            } else {
                file = appConfig.getLocalFile(pageCore.context, oSrc)
            }
            // Both a missing file and a MIME type that starts with neither video nor audio end
            // with an error event and null.
            return if (file.isMissing()) {
                sendError("src($oSrc) not exists")
                null
            } else {
                val mimeType = file?.getMimeType()
                if (!mimeType?.startsWith("video").isTrue() && !mimeType?.startsWith("audio").isTrue()) {
                    sendError("src($oSrc) file type not supported")
                    null
                } else {
                    file!!.absolutePath
                }
            }
        }

        when {
            // Anything that matches Android's web URL pattern is passed on unchanged; everything
            // else is resolved as a local path.
            Patterns.WEB_URL.matcher(src!!).matches() -> {
                callback(src!!)
            }
            else -> {
                getLocalPath()?.let { path ->
                    callback(path)
                }
            }
        }
    }


    /**
     * A non-empty poster is resolved to an absolute local path through the app config; null or
     * empty is returned as it is.
     */
    fun getBackgroundPoster(pageCore: PageCore): String? {
        return if (backgroundPoster.isNotNullOrEmpty()) {
            val appConfig = pageCore.host.appConfig
            appConfig.getLocalFileAbsolutePath(pageCore.context, backgroundPoster!!)
        } else {
            backgroundPoster
        }
    }

    /**
     * Uses the same resolution as getBackgroundPoster, applied to poster.
     */
    fun getPoster(pageCore: PageCore): String? {
        return if (poster.isNotNullOrEmpty()) {
            val appConfig = pageCore.host.appConfig
            appConfig.getLocalFileAbsolutePath(pageCore.context, poster!!)
        } else {
            poster
        }
    }
}

/**
 * Runs block only when the options exist, so a null receiver counts as every attribute being
 * disabled.
 */
fun PlayerOptions?.isAttributeEnable(block: PlayerOptions.() -> Boolean): Boolean {
    if (this == null) return false
    return block()
}
fun PlayerOptions?.isPlayGestureEnable(): Boolean {
    return isAttributeEnable { enablePlayGesture == true }
}
/**
 * With options present, an unset autoPauseIfOpenNative counts as true, yet null options give
 * false.
 */
fun PlayerOptions?.autoPauseIfOpenNative(): Boolean {
    return isAttributeEnable { autoPauseIfOpenNative != false }
}
/**
 * Maps isAttributeEnable to VISIBLE or GONE; null options always give GONE.
 */
fun PlayerOptions?.visibility(block: PlayerOptions.() -> Boolean): Int {
    return if (isAttributeEnable(block)) View.VISIBLE else View.GONE
}
