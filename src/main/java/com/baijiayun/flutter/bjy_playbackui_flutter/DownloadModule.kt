/*
 * Wraps the download library for the Flutter plugin: it sets up the shared DownloadManager, turns
 * its tasks into plain maps, and starts, pauses or deletes tasks found by video id or by room and
 * session id. initDownloadManager sets the target folder and loads saved task info on the manager
 * that the other extension functions work on. downloadVideo and downloadPlayback create a task,
 * start it and attach a listener whose events reach the callback as maps built by fillTask and
 * fillState. Every callback map carries keepAlive, which is true while more events may follow and
 * false after an error, finish or delete.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import android.text.TextUtils
import com.baijiayun.bjyutils.log.LPLogger
import com.baijiayun.download.DownloadListener
import com.baijiayun.download.DownloadManager
import com.baijiayun.download.DownloadTask
import com.baijiayun.download.constant.DownloadType
import com.baijiayun.network.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * des:下载模块
 */
private const val TAG = "DownloadModule"

/**
 * Returns the manager with files stored under filesDir/download and saved tasks loaded;
 * NativePlayerView sets the same folder, so offline playback can find tasks created here. If
 * getInstance returns null, the trailing !! throws NullPointerException.
 */
fun initDownloadManager(context: Context): DownloadManager {
    return DownloadManager.getInstance(context)?.let {
        it.setTargetFolder(
            File(
                context.filesDir,
                "download"
            ).absolutePath
        )
        it.loadDownloadInfo()
        LPLogger.e(TAG, "下载模块初始化 $it")
        it
    }!!
}

//获取所有缓存信息
fun DownloadManager.getAllDownloadInfo(): List<HashMap<String, Any?>> {
    // Builds one map per task, in the order of allTasks; an empty task list yields an empty list.
    val allTasks = allTasks

    val downloadTasks = mutableListOf<HashMap<String, Any?>>()

    for (downloadTask in allTasks) {
        val data = HashMap<String, Any?>()

        // Only DownloadType.VIDEO maps to type 0; every other download type becomes 1.
        if (downloadTask.downloadType == DownloadType.VIDEO) {
            data["type"] = 0
        } else {
            data["type"] = 1
        }

        downloadTask.videoDownloadInfo.apply {
            // Ids are sent as strings, e.g. a videoId of 456 becomes "456".
            data["videoId"] = videoId.toString()
            data["roomId"] = roomId.toString()
            data["sessionId"] = sessionId.toString()
        }
        data["status"] = downloadTask.taskStatus.type
        data["downloadedLength"] = downloadTask.downloadedLength
        data["totalLength"] = downloadTask.totalLength
        // Definition is stringified here, while fillTask passes definition.type unconverted, so
        // this field's type differs between the two map shapes.
        data["definition"] = downloadTask.videoDownloadInfo.definition.type.toString()
        data["duration"] = downloadTask.videoDownloadInfo.videoDuration
        downloadTasks.add(data)
    }
    return downloadTasks
}

//下载视频
fun DownloadManager.downloadVideo(
    videoId: String,
    token: String?,
    callback: ((HashMap<String, Any?>) -> Unit)? = null
): Disposable {
    // The task key is "video_" plus the id, e.g. "video_456"; a non-numeric videoId makes toLong()
    // throw NumberFormatException before anything is subscribed. Task creation runs on the io
    // scheduler and its result arrives on the main thread, where the task is started and its
    // listener is attached.
    return newVideoDownloadTask("video_${videoId}", videoId.toLong(), token, "")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // The task is started first and given its listener afterwards; each listener method
            // builds a fresh map with keepAlive, task and state entries and passes it to the
            // callback if one was given.
            val downloadTask: DownloadTask = it
            downloadTask.start()
            downloadTask.setDownloadListener(object : DownloadListener() {

                // Progress, pause and start keep keepAlive true because the task can still emit
                // further events.
                override fun onProgress(task: DownloadTask) {
                    LPLogger.d(TAG, "downloadVideo onProgress: ")
                    val hashMap = HashMap<String, Any?>(3)
                    hashMap["keepAlive"] = true
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onProgress")
                    callback?.invoke(hashMap)
                }

                // Error adds errorMsg from the HttpException next to the task and state maps and
                // sets keepAlive false.
                override fun onError(task: DownloadTask, e: HttpException) {
                    LPLogger.d(TAG, "downloadVideo onError: ")
                    val hashMap = HashMap<String, Any?>(4)
                    hashMap["keepAlive"] = false
                    hashMap["errorMsg"] = e.message
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onError")
                    callback?.invoke(hashMap)
                }

                override fun onPaused(task: DownloadTask) {
                    LPLogger.d(TAG, "downloadVideo onPaused: ")
                    val hashMap = HashMap<String, Any?>(3)
                    hashMap["keepAlive"] = true
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onPaused")
                    callback?.invoke(hashMap)
                }

                override fun onStarted(task: DownloadTask) {
                    LPLogger.d(TAG, "downloadVideo onStarted: ")
                    val hashMap = HashMap<String, Any?>(3)
                    hashMap["keepAlive"] = true
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onStarted")
                    callback?.invoke(hashMap)
                }

                // Finish and delete end the event stream for this task, so keepAlive is false.
                override fun onFinish(task: DownloadTask) {
                    LPLogger.d(TAG, "downloadVideo onFinish: ")
                    val hashMap = HashMap<String, Any?>(3)
                    hashMap["keepAlive"] = false
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onFinish")
                    callback?.invoke(hashMap)
                }

                override fun onDeleted(task: DownloadTask) {
                    LPLogger.d(TAG, "downloadVideo onDeleted: ")
                    val hashMap = HashMap<String, Any?>(3)
                    hashMap["keepAlive"] = false
                    fillTask(hashMap, task)
                    fillState(hashMap, task, "onDeleted")
                    callback?.invoke(hashMap)
                }
            })
        }, {
            // When the task cannot be created, the map holds event at the top level plus errorMsg,
            // with no task or state entries, since there is no task to describe.
            LPLogger.d(TAG, "downloadVideo: throwable=${it}")
            val hashMap = HashMap<String, Any?>(3)
            hashMap["keepAlive"] = false
            hashMap["event"]="onError"
            hashMap["errorMsg"] = it.message
            callback?.invoke(hashMap)
        })
}


/**
 * Same flow as downloadVideo but for a room playback; the returned Disposable lets the caller
 * dispose of the subscription.
 */
fun DownloadManager.downloadPlayback(
    roomId: String,
    sessionId: String?,
    token: String?,
    callback: ((HashMap<String, Any?>) -> Unit)? = null
): Disposable {
    // A null or empty sessionId means 0; any other value must parse as a Long or toLong() throws.
    // For example, roomId "123" with no session gives the key "playback_123_0".
    val mSessionId = if (TextUtils.isEmpty(sessionId)) {
        0L
    } else {
        sessionId!!.toLong()
    }
    LPLogger.e(TAG,"downloadPlayback roomId=${roomId}, sessionId=${mSessionId}, $this")
    // No subscribeOn or observeOn is applied here, so the subscriber and the listener setup run on
    // whichever thread the task creation emits on.
    return newPlaybackDownloadTask(
        "playback_${roomId}_${mSessionId}",
        roomId.toLong(),
        mSessionId,
        token,
        ""
    ).subscribe({
        // The listener methods match downloadVideo's: same keepAlive values and map layout, with
        // only the log text differing.
        val downloadTask: DownloadTask = it
        downloadTask.start()
        downloadTask.setDownloadListener(object : DownloadListener() {

            override fun onProgress(task: DownloadTask) {
                LPLogger.d(TAG, "downloadPlayback onProgress: ")
                val hashMap = HashMap<String, Any?>(3)
                hashMap["keepAlive"] = true
                fillTask(hashMap, task)
                fillState(hashMap, task, "onProgress")
                callback?.invoke(hashMap)
            }

            override fun onError(task: DownloadTask, e: HttpException) {
                LPLogger.d(TAG, "downloadPlayback onError: ")
                val hashMap = HashMap<String, Any?>(4)
                hashMap["keepAlive"] = false
                hashMap["errorMsg"] = e.message
                fillTask(hashMap, task)
                fillState(hashMap, task, "onError")
                callback?.invoke(hashMap)
            }

            override fun onPaused(task: DownloadTask) {
                LPLogger.d(TAG, "downloadPlayback onPaused: ")
                val hashMap = HashMap<String, Any?>(3)
                hashMap["keepAlive"] = true
                fillTask(hashMap, task)
                fillState(hashMap, task, "onPaused")
                callback?.invoke(hashMap)
            }

            override fun onStarted(task: DownloadTask) {
                LPLogger.d(TAG, "downloadPlayback onStarted: ")
                val hashMap = HashMap<String, Any?>(3)
                hashMap["keepAlive"] = true
                fillTask(hashMap, task)
                fillState(hashMap, task, "onStarted")
                callback?.invoke(hashMap)
            }

            override fun onFinish(task: DownloadTask) {
                LPLogger.d(TAG, "downloadPlayback onFinish: ")
                val hashMap = HashMap<String, Any?>(3)
                hashMap["keepAlive"] = false
                fillTask(hashMap, task)
                fillState(hashMap, task, "onFinish")
                callback?.invoke(hashMap)
            }

            override fun onDeleted(task: DownloadTask) {
                LPLogger.d(TAG, "downloadPlayback onDeleted: ")
                val hashMap = HashMap<String, Any?>(3)
                hashMap["keepAlive"] = false
                fillTask(hashMap, task)
                fillState(hashMap, task, "onDeleted")
                callback?.invoke(hashMap)
            }
        })
    }, {
        LPLogger.d(
            TAG, "downloadPlayback: throwable=${it}"
        )
        // A creation failure reports only event, errorMsg and keepAlive, as in downloadVideo.
        val hashMap = HashMap<String, Any?>(3)
        hashMap["event"]="onError"
        hashMap["errorMsg"] = it.message
        hashMap["keepAlive"] = false
        callback?.invoke(hashMap)
    })
}


//开始下载
fun DownloadManager.start(videoId: String) {
    // Starts or resumes the task for this video id; if no task matches, nothing happens. A
    // non-numeric id throws NumberFormatException.
    getTaskByVideoId(videoId.toLong())?.start()
}

//开始下载
fun DownloadManager.start(roomId: String, sessionId: String?) {
    // Session id handling matches downloadPlayback, so a task created without a session id is
    // found again under 0.
    val mSessionId = if (TextUtils.isEmpty(sessionId)) {
        0L
    } else {
        sessionId!!.toLong()
    }
    getTaskByRoom(roomId.toLong(), mSessionId)?.start()
}

//暂停
fun DownloadManager.pause(videoId: String) {
    // Does nothing when no task is found for the id.
    getTaskByVideoId(videoId.toLong())?.pause()
}

//暂停
fun DownloadManager.pause(roomId: String, sessionId: String?) {
    val mSessionId = if (TextUtils.isEmpty(sessionId)) {
        0L
    } else {
        sessionId!!.toLong()
    }
    getTaskByRoom(roomId.toLong(), mSessionId)?.pause()
}

fun DownloadManager.cancelAndDelete(videoId: String) {
    // Removes the task's files through deleteFiles; when no task matches, nothing is deleted.
    getTaskByVideoId(videoId.toLong())?.deleteFiles()
}

fun DownloadManager.cancelAndDelete(roomId: String, sessionId: String?) {
    val mSessionId = if (TextUtils.isEmpty(sessionId)) {
        0L
    } else {
        sessionId!!.toLong()
    }

    getTaskByRoom(roomId.toLong(), mSessionId)?.deleteFiles()
}

//----------------------------- util -----------------------------
private fun fillTask(map: HashMap<String, Any?>, downloadTask: DownloadTask) {
    // Nests task identity and metadata under the "task" key of the event map; ids become strings
    // as in getAllDownloadInfo, but definition stays the raw type value.
    val taskInfo = HashMap<String, Any?>()
    taskInfo["videoId"] = downloadTask.videoDownloadInfo.videoId.toString()
    taskInfo["roomId"] = downloadTask.videoDownloadInfo.roomId.toString()
    taskInfo["sessionId"] = downloadTask.videoDownloadInfo.sessionId.toString()
    taskInfo["status"] = downloadTask.taskStatus.type
    taskInfo["definition"] = downloadTask.videoDownloadInfo.definition.type
    taskInfo["duration"] = downloadTask.videoDownloadInfo.videoDuration
    map["task"] = taskInfo
}

private fun fillState(map: HashMap<String, Any?>, downloadTask: DownloadTask, event: String) {
    // Nests the event name and both length counters under the "state" key, so every listener event
    // reports current progress.
    val stateInfo = HashMap<String, Any?>()
    stateInfo["event"] = event
    stateInfo["downloadedLength"] = downloadTask.downloadedLength
    stateInfo["totalLength"] = downloadTask.totalLength
    map["state"] = stateInfo
}
