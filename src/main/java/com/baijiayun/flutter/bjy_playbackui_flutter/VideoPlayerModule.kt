/*
 * Starts the SDK's player activities from plain Flutter arguments. Online and offline video launch
 * VideoPlayActivity, while online, offline and mixed playback launch PBRoomActivity. Each launcher
 * that receives a config map converts it with parseVideoConfigJson and adds it as the
 * "videoPlayerConfig" extra. The offline launchers first point DownloadManager at a "download"
 * folder under the app's internal files directory, load the saved download records and look up a
 * task. If no task is found, they log an error and return without starting anything. Ids arrive as
 * strings and are converted with toLong, so text that is not numeric throws NumberFormatException
 * before any activity starts.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.baijiayun.download.DownloadManager
import com.baijiayun.videoplayer.ui.activity.PBRoomActivity
import com.baijiayun.videoplayer.ui.activity.VideoPlayActivity
import com.baijiayun.videoplayer.ui.bean.VideoPlayerConfig
import java.io.File

/**
 * Used only for the errors logged when an offline lookup finds no download task.
 */
private const val TAG = "VideoPlayerModule"

/**
 * 功能介绍：启动在线点播视频
 *
 * @param context 上下文对象
 * @param videoId 视频 id
 * @param token 视频授权 Token
 * @param videoConfig 视频配置：为 null 则不传入
 */
fun startVideo(context: Context, videoId: String, token: String, videoConfig: HashMap<String,Any>?) {
    val intent = Intent(context, VideoPlayActivity::class.java)
    intent.putExtra("isOffline", false)
    // Sent as a Long extra, so the string must parse as a decimal number.
    intent.putExtra("videoId", videoId.toLong())
    intent.putExtra("token", token)
    videoConfig?.apply {
        intent.putExtra("videoPlayerConfig", parseVideoConfigJson(this))
    }
    context.startActivity(intent)
}

/**
 * 功能介绍：启动离线点播视频
 *
 * @param context 上下文对象
 * @param videoId 视频 vid
 * @param videoConfig 视频配置：为 null 则不传入
 */
fun startLocalVideo(
    context: Context,
    videoId: String,
    videoConfig: HashMap<String,Any>?
) {
    val downloadManager: DownloadManager = DownloadManager.getInstance(context)
    // The folder is assigned before loadDownloadInfo runs. startLocalPlayback uses the same path.
    downloadManager.targetFolder = File(context.filesDir,"download").absolutePath
    downloadManager.loadDownloadInfo()
    val downloadTask = downloadManager.getTaskByVideoId(videoId.toLong())
    // The caller gets no return value or exception here; only the log line shows that nothing was
    // launched.
    if (downloadTask == null) {
        Log.e(TAG, "startLocalVideo downloadTask is null")
        return
    }
    val intent = Intent(context, VideoPlayActivity::class.java)
    intent.putExtra("isOffline", true)
    // The offline extras carry the stored download info in place of an id and token.
    intent.putExtra("videoDownloadModel", downloadTask.videoDownloadInfo)
    videoConfig?.apply {
        intent.putExtra("videoPlayerConfig", parseVideoConfigJson(this))
    }
    context.startActivity(intent)
}

/**
 * 功能介绍：启动在线直播回放
 *
 * @param context 上下文对象
 * @param roomId 直播房间id
 * @param roomToken 播放回放token
 */
fun startPlayback(
    context: Context,
    roomId: String?,
    roomToken: String?,
    playbackConfig: HashMap<String,Any>?
) {
    val intent = Intent(context, PBRoomActivity::class.java)
    intent.putExtra("pb_room_id", roomId)
    intent.putExtra("pb_room_token", roomToken)
    playbackConfig?.apply {
        intent.putExtra("videoPlayerConfig", parseVideoConfigJson(this))
        // session_id is copied only when it is a non-empty string. A value of another type fails
        // the String? cast.
        if (!TextUtils.isEmpty(playbackConfig["session_id"] as String?))
            intent.putExtra("pb_room_session_id", playbackConfig["session_id"] as String)
        // Runs only when the key maps to a non-null value, which must then be an Int.
        playbackConfig["clipedVersion"]?.apply {
            intent.putExtra("pb_room_version", playbackConfig["clipedVersion"] as Int)
        }
    }
    context.startActivity(intent)
}

/**
 * 功能介绍：启动离线直播回放
 *
 * @param context 上下文对象
 * @param roomId 直播房间id
 * @param sessionId 直播房间开课id
 */
fun startLocalPlayback(context: Context, roomId: String, sessionId: String?, playbackConfig: HashMap<String,Any>?) {
    val downloadManager: DownloadManager = DownloadManager.getInstance(context)
    downloadManager.targetFolder = File(context.filesDir,"download").absolutePath
    downloadManager.loadDownloadInfo()
    // A null or empty sessionId maps to 0, for example null becomes 0 and "12" becomes 12.
    val sessionIdLong: Long = if (TextUtils.isEmpty(sessionId)) {
        0
    } else {
        sessionId!!.toLong()
    }
    // The task is found by the pair of room id and session id.
    val downloadTask = downloadManager.getTaskByRoom(roomId.toLong(), sessionIdLong)
    if (downloadTask == null) {
        Log.e(TAG, "startLocalPlayback downloadTask is null")
        return
    }
    val intent = Intent(context, PBRoomActivity::class.java)
    intent.putExtra("isOffline", true)
    intent.putExtra("videoDownloadModel", downloadTask.videoDownloadInfo)
    // Offline playback needs the signal download info in addition to the video download info.
    intent.putExtra("signalDownloadModel", downloadTask.signalDownloadInfo)
    playbackConfig?.apply {
        intent.putExtra("videoPlayerConfig", parseVideoConfigJson(this))
        if (!TextUtils.isEmpty(playbackConfig["session_id"] as String?))
            intent.putExtra("pb_room_session_id", playbackConfig["session_id"] as String)
        playbackConfig["clipedVersion"]?.apply {
            intent.putExtra("pb_room_version", playbackConfig["clipedVersion"] as Int)
        }
    }
    context.startActivity(intent)
}

/**
 * 功能介绍：混合录制回放
 *
 * @param context 上下文对象
 * @param mixedId 回放id
 * @param mixedToken 回放token
 */
fun startMixedPlayback(context: Context, mixedId: String?, mixedToken: String?) {
    // Passing null makes the four-argument overload fall back to a default VideoPlayerConfig.
    startMixedPlayback(context, mixedId, mixedToken, null)
}

/**
 * 功能介绍：混合录制回放
 *
 * @param context 上下文对象
 * @param mixedId 回放id
 * @param mixedToken 回放token
 * @param videoConfig 视频配置
 */
fun startMixedPlayback(context: Context, mixedId: String?, mixedToken: String?, videoConfig: HashMap<String,Any>?) {
    val intent = Intent(context, PBRoomActivity::class.java)
    intent.putExtra("pb_room_mixed_id", mixedId)
    intent.putExtra("pb_room_mixed_token", mixedToken)
    intent.putExtra("pb_room_is_mixed", true)
    // Unlike the other launchers, this one always puts a config extra; with a null map it uses a
    // default-constructed VideoPlayerConfig.
    val videoPlayerConfig = videoConfig?.let { parseVideoConfigJson(it) } ?: VideoPlayerConfig()
    intent.putExtra("videoPlayerConfig", videoPlayerConfig)
    context.startActivity(intent)
}

/**
 * Missing or null keys get defaults. With an empty map, background audio and looping are false;
 * breakpoint play, seek, rate change and screen toggling are true; userName and userId are null. A
 * value of the wrong type throws ClassCastException.
 */
fun parseVideoConfigJson(videoConfig: HashMap<String,Any>): VideoPlayerConfig {
    val videoPlayerConfig = VideoPlayerConfig()
    videoPlayerConfig.supportBackgroundAudio = videoConfig.get("supportBackgroundAudio") as Boolean? ?: false
    videoPlayerConfig.supportLooping = videoConfig.get("supportLooping") as Boolean? ?: false
    videoPlayerConfig.supportBreakPointPlay = videoConfig.get("supportBreakPointPlay") as Boolean? ?: true
    videoPlayerConfig.supportSeek = videoConfig.get("supportSeek") as Boolean? ?: true
    videoPlayerConfig.supportVideoRate = videoConfig.get("supportVideoRate") as Boolean? ?: true
    // Unlike the other flags, this one stays null when absent; NativePlayerViewFactory then treats
    // null as false.
    videoPlayerConfig.isLandscape = videoConfig.get("isLandscape") as Boolean?
    videoPlayerConfig.enableToggleScreen = videoConfig.get("enableToggleScreen") as Boolean? ?: true
    videoPlayerConfig.userName = videoConfig.get("userName") as String?
    videoPlayerConfig.userId = videoConfig.get("userId") as String?
    return videoPlayerConfig
}
