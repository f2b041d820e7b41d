/*
 * Runs an Android service that hosts media players for other components and can promote itself to
 * the foreground with a silent notification. Callers use start from an activity. On Android 13+
 * with a matching target it first asks for notification permission, then starts the service
 * whatever the answer. onBind and onStartCommand read the wording flag from their intents.
 * onStartCommand moves the service to the foreground, and onDestroy or the binder's
 * destroyForeground call takes it out again. Each bind returns a new PlayerBinder tied to this
 * service.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions

internal open class PlayerService : Service() {

    companion object {

        private const val TAG = "PlayerService"
        private const val NOTIFICATION_CHANNEL_ID = "media"
        private const val NOTIFICATION_CHANNEL_NAME = "media"
        private const val NOTIFICATION_ID = 10001

        fun getForegroundService(): Class<*> {
            return PlayerService::class.java
        }

        fun start(activity: Activity, isEmbedVideoPlayer: Boolean) {
            val targetSdkVersion = activity.applicationInfo.targetSdkVersion
            // The start logic sits in a local lambda so that every permission outcome and the
            // no-prompt path share it. return@startService leaves only this lambda.
            val startService = startService@{
                val i = Intent(activity, getForegroundService())
                i.putExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayer)
                // Example: a device on API 34 with target 33 checks only FOREGROUND_SERVICE. With
                // target 34 it also checks FOREGROUND_SERVICE_MEDIA_PLAYBACK. API 26 to 27 starts
                // with no check, and below 26 plain startService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // android 9 及以上
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        if (targetSdkVersion >= android.os.Build.VERSION_CODES.P) {
                            // "android.permission.FOREGROUND_SERVICE" 权限限制
                            if (!activity.isPermissionDeclared("android.permission.FOREGROUND_SERVICE")) {
                                FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE")
                                // When a check fails, the service is not started and the error log
                                // is the only trace.
                                return@startService
                            }
                        }
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE && targetSdkVersion >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK" 权限限制
                            if (!activity.isPermissionDeclared("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")) {
                                FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
                                return@startService
                            }
                        }
                        // Any Throwable from the start call is printed and not rethrown, so the
                        // caller gets no signal that the start failed.
                        try {
                            activity.startForegroundService(i)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            activity.startForegroundService(i)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        activity.startService(i)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            // Both the device and the target must be 13+ before the prompt is shown. Every outcome
            // still starts the service; the answer only decides whether its notification may be
            // shown.
            if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.askForPermissions("android.permission.POST_NOTIFICATIONS")
                    .onGranted {
                        startService()
                    }
                    .onDenied {
                        FLog.d(TAG, "user not granted permission POST_NOTIFICATIONS")
                        startService()
                    }
                    .onDisallowByApplet {
                        FLog.d(TAG, "applet not granted permission POST_NOTIFICATIONS")
                        startService()
                    }
                    .go()
            } else {
                startService()
            }
        }

    }

    /**
     * 视频播放相关文案是否以小程序内容引导
     */
    private var isEmbedVideoPlayerWording: Boolean = false
    /**
     * start never puts this extra, so logging is on only when a bind intent carries it.
     */
    private var isLogEnable: Boolean = false

    override fun onBind(intent: Intent): IBinder {
        // start() puts the wording flag on its start intent, which onStartCommand reads too.
        isEmbedVideoPlayerWording = intent.getBooleanExtra("isEmbedVideoPlayerWording", false)
        isLogEnable = intent.getBooleanExtra("isLogEnable", false)
        logD("onBind isEmbedVideoPlayerWording：${isEmbedVideoPlayerWording}")
        // Each call builds a new PlayerBinder with its own app-id map.
        return PlayerBinder(this)
    }

    override fun onDestroy() {
        logD("onDestroy")
        // This runs before super.onDestroy, so the notification is removed while the service is
        // still alive.
        destroyNormalForeground()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logD("onStartCommand")
        // The current value is passed as the default, so an intent without the extra keeps the
        // flag unchanged.
        intent?.let { isEmbedVideoPlayerWording = it.getBooleanExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayerWording) }
        // A service started with startForegroundService must call startForeground soon after; this
        // call does so. Before O, startService was used, so the call may skip.
        startNormalForeground()
        // START_STICKY lets the system recreate the service after a kill, with a null intent,
        // which keeps the flag as it was.
        return START_STICKY
    }

    //---------------------------------前台通知-----------------------------------------

    private var startNormalForeground: Boolean = false
    /**
     * This is set together with the flag and cleared in destroyNormalForeground.
     */
    private var normalNotification: Notification? = null
    /**
     * Before O it does nothing unless the embed wording flag is set. The startNormalForeground flag keeps
     * repeat calls from posting the notification twice.
     */
    fun startNormalForeground() {
        // Example: API 25 with the flag false returns here, API 25 with the flag true goes on, and
        // API 26+ always goes on.
        if (!isEmbedVideoPlayerWording && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (startNormalForeground) return
        startNormalForeground = true
        logD("startNormalForeground")
        normalNotification = createNotification()
        // From Q, the type-taking overload tags the service as media playback, matching the
        // permission that start checks for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, normalNotification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, normalNotification)
        }
    }

    /**
     * stopForeground runs only while the flag is set, so a second call just resets the fields.
     */
    fun destroyNormalForeground() {
        Log.d(TAG, "destroyNormalForeground()")
        if (startNormalForeground) {
            // Passing true also removes the notification.
            stopForeground(true)
        }
        startNormalForeground = false
        normalNotification = null
    }

    /**
     * On O and above, the silent default-importance channel is registered on each call, and the
     * same id does not add a second channel. Below O, priority 0 and a null sound go on the
     * builder itself.
     */
    private fun createNotification(): Notification {
        val builder: Notification.Builder
        // 发布通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知渠道
            val notificationChannel: NotificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.setSound(null, null)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            builder = Notification.Builder(this)
            builder.setPriority(0)
            builder.setSound(null)
        }
        val content: String =
            this@PlayerService.getString(R.string.fin_applet_media_notification_text)
        builder.setSmallIcon(R.drawable.fin_applet_notification_logo)
        builder.setContentText(content)
        builder.setShowWhen(true)


        return builder.build()
    }
    //---------------------------------前台通知-----------------------------------------


    private fun logD(info: String) {
        // Debug logging goes out only when a bind intent turned it on.
        if (isLogEnable)
            Log.d(TAG, info)
    }
}
