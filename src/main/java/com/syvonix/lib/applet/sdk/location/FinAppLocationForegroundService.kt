/*
 * Runs a foreground service with an ongoing notification so location updates can go on while an
 * applet container is in the background. The companion maps each container activity type to its
 * own service subclass, and getNotificationId gives each subclass its own notification id. That
 * way every container starts and stops a separate component without touching the others.
 * startLocationService checks the manifest for the permissions foreground services need, may ask
 * for POST_NOTIFICATIONS, and then starts the service. The service posts its notification in
 * onCreate and again in onStartCommand, and removes it in onDestroy.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.normalizeText
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions

/**
 * 小程序定位前台服务
 */
open class FinAppLocationForegroundService : Service() {

    companion object {

        private const val TAG = "FinAppLocationForegroundService"

        /**
         * 获取容器对应的定位前台服务类
         */
        private fun getServiceClass(activity: Activity): Class<*> {
            // Activities other than the five AppHome types fall back to the base service class.
            return when (activity) {
                is FinAppHomeActivity.AppHome0 -> FinApp0::class.java
                is FinAppHomeActivity.AppHome1 -> FinApp1::class.java
                is FinAppHomeActivity.AppHome2 -> FinApp2::class.java
                is FinAppHomeActivity.AppHome3 -> FinApp3::class.java
                is FinAppHomeActivity.AppHome4 -> FinApp4::class.java
                else -> FinAppLocationForegroundService::class.java
            }
        }

        /**
         * 停止该容器对应的定位前台服务
         */
        fun stopService(activity: Activity) {
            // The intent must name the same subclass that startLocationService chose, or a
            // different component would be stopped; failures are only printed.
            val intent = Intent(activity, getServiceClass(activity))
            try {
                activity.stopService(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * 在Activity中启动相应的前台服务
         */
        fun startLocationService(activity: Activity) {
            // The app's target SDK, not only the device level, decides which permission rules
            // apply below.
            val targetSdkVersion = activity.applicationInfo.targetSdkVersion
            // The label lets the permission checks leave only this lambda with
            // return@doStartService, without starting anything.
            val doStartService: () -> Unit = doStartService@{
                val intent = Intent(activity, getServiceClass(activity))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val sdk28NeedPermission = "android.permission.FOREGROUND_SERVICE"
                        // On API 28 and above with target 28 or higher, startForeground is
                        // rejected when FOREGROUND_SERVICE is not declared, so the start is
                        // skipped and an error is logged instead.
                        if (targetSdkVersion >= Build.VERSION_CODES.P &&
                            !activity.isPermissionDeclared(sdk28NeedPermission)
                        ) {
                            FLog.e(TAG, "startLocationUpdateBackground need uses-permission:$sdk28NeedPermission")
                            return@doStartService
                        }
                        // API 34 targets also need FOREGROUND_SERVICE_LOCATION for a location-type
                        // foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val sdk34NeedPermission = "android.permission.FOREGROUND_SERVICE_LOCATION"
                            if (targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                                !activity.isPermissionDeclared(sdk34NeedPermission)
                            ) {
                                FLog.e(TAG, "startLocationUpdateBackground need uses-permission:$sdk34NeedPermission")
                                return@doStartService
                            }
                        }
                        // Any Throwable is printed and dropped, so callers get no sign that the
                        // service failed to start.
                        try {
                            activity.startForegroundService(intent)
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    } else {
                        try {
                            activity.startForegroundService(intent)
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                } else {
                    // Before API 26 a plain startService is used; the service promotes itself to
                    // the foreground in onCreate.
                    try {
                        activity.startService(intent)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
            // POST_NOTIFICATIONS is a runtime permission only when both the device and the target
            // are API 33 or higher; otherwise the service starts at once.
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                doStartService()
                return
            }

            // Every outcome, whether granted, denied by the user or disallowed by the applet,
            // still starts the service; the request only decides whether the notification may be
            // posted.
            activity.askForPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
                .onGranted {
                    doStartService()
                }
                .onDenied { _ ->
                    FLog.d(TAG, "user not granted permission POST_NOTIFICATIONS")
                    doStartService()
                }
                .onDisallowByApplet {
                    FLog.d(TAG, "applet not granted permission POST_NOTIFICATIONS")
                    doStartService()
                }
                .go()
        }
    }

    /**
     * Empty subclasses that exist only to be separate service components, matched by
     * getServiceClass and getNotificationId.
     */
    class FinApp0 : FinAppLocationForegroundService()
    class FinApp1 : FinAppLocationForegroundService()
    class FinApp2 : FinAppLocationForegroundService()
    class FinApp3 : FinAppLocationForegroundService()
    class FinApp4 : FinAppLocationForegroundService()

    /**
     * Creating the channel on every call is harmless, because re-registering an existing channel
     * id does not reset its settings; the sound is turned off on both the channel path and the
     * pre-O builder path.
     */
    private fun createNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelImportanceDefault = NotificationManager.IMPORTANCE_DEFAULT
            // 指定定位前台通知的channelID,channelName
            val normalChannelID = "location"
            val normalChannelName = "location"
            val channel = NotificationChannel(
                normalChannelID,
                normalChannelName,
                channelImportanceDefault
            )
            channel.setSound(null, null)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            builder = Notification.Builder(this, normalChannelID)
        } else {
            builder = Notification.Builder(this)
            builder.setPriority(Notification.PRIORITY_DEFAULT)
            builder.setSound(null)
        }
        /**
         * When no app context or title is present, the title is formatted with an empty string.
         */
        val appTitle = FinAppEnv.finContext?.finAppInfo?.appTitle.orEmpty()
        val title = getString(R.string.fin_applet_location_notification_title, appTitle).normalizeText()
        val content = getString(R.string.fin_applet_location_notification_text)
        builder.setSmallIcon(R.drawable.fin_applet_notification_logo)
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setShowWhen(true)
        return builder.build()
    }

    /**
     * Each class gets its own id so notifications from different containers do not replace one
     * another; for example, FinApp2 maps to 1004 and the base class to 1001.
     */
    private fun getNotificationId(): Int {
        return when (this) {
            is FinApp0 -> 1002
            is FinApp1 -> 1003
            is FinApp2 -> 1004
            is FinApp3 -> 1005
            is FinApp4 -> 1006
            else -> 1001
        }
    }

    private fun startForegroundNotification() {
        val notification = createNotification()
        // From API 29 the location foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                getNotificationId(),
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(getNotificationId(), notification)
        }
    }

    /**
     * The service cannot be bound and only runs through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        FLog.d(TAG, "onBind intent:$intent")
        return null
    }

    override fun onCreate() {
        FLog.d(TAG, "onCreate")
        // Promoting to the foreground here meets the deadline that startForegroundService imposes
        // on API 26 and above.
        startForegroundNotification()
    }

    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        // Passing true also removes the notification.
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FLog.d(TAG, "onStartCommand flags:$flags startId:$startId extras:${intent?.extras}")
        // Each start command posts the notification again with the current app title.
        // START_NOT_STICKY stops the system from restarting the service after it is killed.
        startForegroundNotification()
        return START_NOT_STICKY
    }
}
