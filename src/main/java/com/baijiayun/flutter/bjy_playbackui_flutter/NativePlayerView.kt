/*
 * Hosts a BJYVideoView as a Flutter platform view and relays player events to Dart through the
 * method channel. The init block sets the aspect ratio, binds the given player, sends initial
 * custom events including the landscape flag, and registers listeners for screen toggles, status,
 * playing time and errors. It then plays either a finished local download from filesDir/download
 * or an online video by id and token. isLandscape is the only mutable state: it flips on each
 * -80006 component event and is reported as onToggleScreen.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import android.util.Log
import android.view.View
import com.baijiayun.download.DownloadManager
import com.baijiayun.download.constant.TaskStatus
import com.baijiayun.livebase.context.LPError
import com.baijiayun.videoplayer.IBJYVideoPlayer
import com.baijiayun.videoplayer.event.BundlePool
import com.baijiayun.videoplayer.render.AspectRatio
import com.baijiayun.videoplayer.ui.widget.BJYVideoView
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

// 平台视图类，用于创建原生视图
class NativePlayerView(
    context: Context,
    videoPlayer: IBJYVideoPlayer,
    methodChannel: MethodChannel,
    videoId: String,
    token: String,
    isLandscape: Boolean,
    offline: Boolean,
    aspectRatio: Int = 1
) : PlatformView {
    // 原生视图
    private val videoPlayerView: BJYVideoView

    /**
     * Starts from the constructor value and is inverted on each -80006 component event rather than
     * read from the event data.
     */
    private var isLandscape: Boolean

    // 获取平台视图
    override fun getView(): View {
        return videoPlayerView
    }

    // 销毁方法，用于释放资源
    override fun dispose() {
        Log.e("NativePlayerView", "dispose")
        videoPlayerView.onDestroy()
    }

    // 初始化方法，可以在平台视图中进行一些设置
    init {
        videoPlayerView = BJYVideoView(context)
        this.isLandscape = isLandscape

        // An aspectRatio of 0 selects fill; any other value, including the default 1, selects fit.
        if (aspectRatio == 0) {
            videoPlayerView.setAspectRatio(AspectRatio.AspectRatio_FILL_PARENT)
        } else {
            videoPlayerView.setAspectRatio(AspectRatio.AspectRatio_FIT_PARENT)
        }

        videoPlayerView.initPlayer(videoPlayer, true, 0);

        // 发送自定义事件 -80037，参数为 false
        videoPlayerView.sendCustomEvent(
            -80037,
            BundlePool.obtain(false)
        )

        //设置横竖屏状态
        videoPlayerView.sendCustomEvent(
            -80006,
            BundlePool.obtain(this.isLandscape)
        )

        // Other event codes are ignored, and the data argument is unused.
        videoPlayerView.setComponentEventListener { eventCode, data ->
            if (eventCode == -80006) {
                // 切换横竖屏状态
                this.isLandscape = !this.isLandscape
                Log.e("PlayerDebug", "isLandscape: " + this.isLandscape)
                // 通知外部
                methodChannel.invokeMethod("onToggleScreen", this.isLandscape)
            }
        }

        // 添加监听
        videoPlayer.addOnPlayerStatusChangeListener { status ->
            methodChannel.invokeMethod("onPlayerStatus", status.name)
        }

        videoPlayer.addOnPlayingTimeChangeListener { currentTime: Int, duration: Int ->
            val data = mapOf("currentTime" to currentTime, "duration" to duration)
            methodChannel.invokeMethod("onPlayingTime", data)
        }

        videoPlayer.addOnPlayerErrorListener { error: LPError ->
            val data = mapOf("code" to error.code.toString(), "message" to error.message)
            methodChannel.invokeMethod("onError", data)
        }

        // 执行一些初始化操作
        if (offline) {
            // Uses the same folder as initDownloadManager and reloads saved info here, so the task
            // lookup does not depend on that function having run.
            val downloadManager = DownloadManager.getInstance(context)
            // 设置存储位置
            downloadManager.setTargetFolder(File(context.filesDir, "download").absolutePath)
            downloadManager.loadDownloadInfo()
            // A non-numeric videoId throws NumberFormatException here and in the online branch.
            val videoId = videoId.toLong()
            val downloadTask = downloadManager.getTaskByVideoId(videoId)
            // Only a task with status Finish is played; a missing or unfinished task is reported
            // to Dart as onError with code "-1".
            if (downloadTask != null && downloadTask.taskStatus == TaskStatus.Finish) {
                videoPlayer.setupLocalVideoWithDownloadModel(downloadTask.videoDownloadInfo)
            } else {
                val data = mapOf("code" to "-1", "message" to "no local video info or not finish")
                methodChannel.invokeMethod("onError", data)
                Log.e("NativePlayerView", "downloadTask is null or not finish")
            }
        } else {
            videoPlayerView.setupOnlineVideoWithId(videoId.toLong(), token)
        }
    }
}
