/*
 * Runs as a started foreground service whose notification comes from the SDK config, falling back
 * to a default channel and the app icon. The companion's start and stop are how callers switch it
 * on and off.
 */
package com.syvonix.lib.applet.modules.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppClient

/**
 * Keeps the host's process in the foreground with the notification of
 * [com.syvonix.lib.applet.client.FinAppConfig.ForegroundServiceConfig].
 */
class ForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = FinAppClient.finAppConfig?.foregroundServiceConfig
        val channelId = config?.notificationChannelId ?: CHANNEL_ID
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs on every start command; creating a channel that already exists with the same
            // values changes nothing.
            manager.createNotificationChannel(NotificationChannel(channelId,
                config?.notificationChannelName ?: CHANNEL_ID, NotificationManager.IMPORTANCE_LOW).apply {
                description = config?.notificationChannelDesc
            })
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // Without a configured icon, the notification uses the app's own icon.
        val notification = builder.setSmallIcon(config?.notificationIcon ?: applicationInfo.icon)
            .setContentTitle(config?.notificationTitle)
            .setContentText(config?.notificationContent)
            .build()
        // On Android 8 and later, this must follow startForegroundService promptly or the system
        // stops the app; the notification id must not be zero.
        startForeground(NOTIFICATION_ID, notification)
        // If the system kills the process, the service is not restarted until start is called
        // again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "fin_applet_foreground"
        private const val NOTIFICATION_ID = 0x4650

        fun start(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            // From Android 8, the service is started with startForegroundService, which obliges it
            // to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }
}
