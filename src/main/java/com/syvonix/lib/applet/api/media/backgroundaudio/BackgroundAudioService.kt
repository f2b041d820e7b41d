/*
 * Runs audio playback as a foreground service and keeps a media notification in step with its
 * state. Commands arrive in two ways: start intents carry an "action" extra that onStartCommand
 * dispatches, and notification buttons send broadcasts that a receiver registered in onCreate
 * handles. The playback work itself is delegated to BackgroundAudioManager, which reports back
 * through the callback methods here. The actionPlaying flag is shared by every path, and each
 * state change rebuilds and reposts the notification under one fixed ID, so the play/pause button
 * always reflects the last known state. Building the notification falls back through several
 * builders until one succeeds.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat

internal class BackgroundAudioService : Service(), BackgroundAudioManager.BackgroundAudioCallback {

    /**
     * Passes the service as both context and callback. It is first touched in onCreate, when the
     * initial notification reads the title, so the manager exists before any command runs.
     */
    private val backgroundAudioManager by lazy {
        BackgroundAudioManager.getOrCreate(this, this)
    }

    /**
     * Stays false until a start intent carries an "isLogEnable" extra; after that it keeps the
     * last value sent.
     */
    private var logEnabled: Boolean = false
    /**
     * Decides whether the notification shows a pause button (true) or a play button (false). It is
     * set true before play requests and false on pause, end, error and stop.
     */
    private var actionPlaying = false
    /**
     * Holds the most recently built notification, which is replaced on every rebuild.
     */
    private var notification: Notification? = null

    /**
     * Created on first use, so the same receiver instance is used by both the register call and
     * the unregister call.
     */
    private val broadcastReceiver by lazy {

        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    ACTION_PLAY -> {
                        // Passing null makes play reload the current source rather than read new
                        // track details. This lets the notification's play button resume without
                        // any extras.
                        play(null)
                    }
                    ACTION_PAUSE -> {
                        pausePlayback()
                    }
                    ACTION_EXIT -> {
                        stopPlayback()
                    }
                }
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound. It is driven only by start intents and
     * broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        logDebug("onBind intent:$intent")
        return null
    }

    private fun logDebug(msg: String) {
        if (logEnabled) {
            Log.d("BackgroundAudioService", msg)
        }
    }

    /**
     * Enters the foreground before the receiver is registered and before any command is handled.
     * The service therefore has a visible notification from the moment it exists.
     */
    override fun onCreate() {
        startForegroundNotification()
        registerPlaybackReceiver()
    }

    /**
     * Stops playback and detaches the callback first, so manager events arriving during teardown
     * no longer rebuild the notification. Then the receiver is unregistered and the notification
     * is removed through stopForeground(true).
     */
    override fun onDestroy() {
        logDebug("onDestroy")
        stopPlayback()
        backgroundAudioManager.setCallback(null)
        unregisterPlaybackReceiver()
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The category is set on every start. A missing "appId" passes null.
        backgroundAudioManager.setCategory(intent?.getStringExtra("appId"))

        // The log flag changes only when the extra is present, so commands without it keep the
        // earlier setting.
        val hasLogEnabled = intent?.hasExtra("isLogEnable") ?: false

        if (hasLogEnabled) {
            logEnabled = intent!!.getBooleanExtra("isLogEnable", false)
        }

        logDebug("onStartCommand flags:$flags startId:$startId extras:${intent?.extras}")

        // Every command reposts the foreground notification, including commands that carry no
        // action.
        startForegroundNotification()

        val action = intent?.getStringExtra("action")
        // Only intents with an "action" extra attach this service as the manager's callback.
        // Unknown action strings fall through the when block and do nothing.
        if (action != null) {
            if (hasLogEnabled) {
                backgroundAudioManager.setDebugEnabled(logEnabled)
            }
            backgroundAudioManager.setCallback(this)
            when (action) {
                "play" -> {
                    play(intent)
                }
                "seek" -> {
                    // The intent is non-null here because the action was read from it.
                    seek(intent!!)
                }
                "pause" -> {
                    pausePlayback()
                }
                "stop" -> {
                    stopPlayback()
                }
                "stopIfNotPause" -> {
                    stopIfNotPaused()
                }
            }
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated with a
        // null intent. Playback resumes only when a new command arrives.
        return START_NOT_STICKY
    }

    /**
     * With an intent, both "title" and "src" are required. A missing title returns at once, and a
     * missing src skips playback silently. In both cases actionPlaying and the notification stay
     * unchanged. Missing optional extras default to a start time of 0.0 and a rate of 1.0f. A null
     * intent comes from the notification button and resumes the current source.
     */
    private fun play(intent: Intent?) {
        if (intent != null) {
            val src = intent.getStringExtra("src")
            val title = intent.getStringExtra("title") ?: return
            if (src != null) {
                val epname = intent.getStringExtra("epname")
                val singer = intent.getStringExtra("singer")
                val coverImgUrl = intent.getStringExtra("coverImgUrl")
                val startTime = intent.getDoubleExtra("startTime", 0.0)
                val playbackRate = intent.getFloatExtra("playbackRate", 1.0f)
                actionPlaying = true
                backgroundAudioManager.play(src, title, singer, epname, coverImgUrl, startTime, playbackRate)
                updateNotification()
            }
        } else {
            actionPlaying = true
            backgroundAudioManager.reloadSource()
            updateNotification()
        }
    }

    /**
     * If "currentTime" is absent the position defaults to 0.0, so the seek goes to the start.
     */
    private fun seek(intent: Intent?) {
        val currentTime = intent!!.getDoubleExtra("currentTime", 0.0)
        backgroundAudioManager.seekTo(currentTime, true)
    }

    /**
     * The manager callbacks below only flip actionPlaying and repost the notification, which keeps
     * the play/pause icon in line with what the manager reports.
     */
    override fun onPlayStarted() {
        actionPlaying = true
        updateNotification()
    }

    override fun onPauseRequested() {
        actionPlaying = false
        updateNotification()
    }

    override fun onEnded() {
        actionPlaying = false
        updateNotification()
    }

    override fun onError() {
        actionPlaying = false
        updateNotification()
    }

    /**
     * The cover bitmap is read from the manager at build time, so a rebuild is enough to show the
     * newly loaded image.
     */
    override fun onCoverLoaded(bitmap: Bitmap) {
        updateNotification()
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification in place rather than
     * adding a second one.
     */
    private fun updateNotification() {
        notification = createNotification()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(NOTIFICATION_ID, notification!!)
    }

    /**
     * Only the play, pause and exit actions are registered. The permission from
     * broadcastPermission() is passed with the filter.
     */
    private fun registerPlaybackReceiver() {
        val filter = IntentFilter()
        filter.addAction(ACTION_PLAY)
        filter.addAction(ACTION_PAUSE)
        filter.addAction(ACTION_EXIT)
        registerReceiverCompat(
            this,
            broadcastReceiver,
            filter,
            broadcastPermission(),
            null
        )
    }

    private fun unregisterPlaybackReceiver() {
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * From Android Q on, the media playback foreground-service type is declared. Earlier versions
     * use the two-argument overload.
     */
    private fun startForegroundNotification() {
        notification = createNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * buildNotification can throw on some devices. Any Exception falls back to a plain
     * notification with no buttons, so startForeground always receives a notification.
     */
    private fun createNotification(): Notification {
        var notification: Notification? = null
        try {
            notification = buildNotification()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("BackgroundAudioService", "createNotification failed! to create simple Notification")
            notification = buildSimpleNotification()
        }
        return notification!!
    }

    /**
     * The subtitle joins album and artist. For example, album "A" and artist "B" give "A - B",
     * album "" with artist "B" gives "B", and both missing give "". Three paths are chosen by API
     * level: O and above use a channel, Lollipop to N use the framework builder, and older
     * versions use NotificationCompat.
     */
    private fun buildNotification(): Notification {
        val title = backgroundAudioManager.getTitle()
        val album = backgroundAudioManager.getAlbum() ?: ""
        val artist = backgroundAudioManager.getArtist() ?: ""

        val info = album.let {
            if (it.isNotEmpty()) "$it - " else it
        } + artist

        val packageName = packageName

        val intentPrevious = Intent(ACTION_PREVIOUS).setPackage(packageName)
        // The middle button's broadcast matches the current state. While playing it sends PAUSE,
        // otherwise it sends PLAY.
        val intentPlayPause = if (actionPlaying) {
            Intent(ACTION_PAUSE).setPackage(packageName)
        } else {
            Intent(ACTION_PLAY).setPackage(packageName)
        }
        val intentNext = Intent(ACTION_NEXT).setPackage(packageName)
        val intentExit = Intent(ACTION_EXIT).setPackage(packageName)

        // FLAG_IMMUTABLE is added only from M on, where it exists.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

        // All four PendingIntents share request code 0. They stay distinct because their intent
        // actions differ, and FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a
        // duplicate.
        val pendingIntentPrevious =
            PendingIntent.getBroadcast(this, 0, intentPrevious, flags)
        val pendingIntentPlayPause =
            PendingIntent.getBroadcast(this, 0, intentPlayPause, flags)
        val pendingIntentNext =
            PendingIntent.getBroadcast(this, 0, intentNext, flags)
        val pendingIntentExit =
            PendingIntent.getBroadcast(this, 0, intentExit, flags)

        // The channel is created on every build. Calling createNotificationChannel again with the
        // same ID does not add a second channel. Low importance and a null sound keep each repost
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, "audio", NotificationManager.IMPORTANCE_LOW)
            notificationChannel.setSound(null, null)
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            val iconPrevious =
                Icon.createWithResource(this, R.drawable.fin_applet_notification_previous)
            val iconPlayPause = if (actionPlaying) {
                Icon.createWithResource(this, R.drawable.fin_applet_notification_pause)
            } else {
                Icon.createWithResource(this, R.drawable.fin_applet_notification_play)
            }
            val iconNext = Icon.createWithResource(this, R.drawable.fin_applet_notification_next)
            val iconExit = Icon.createWithResource(this, R.drawable.fin_applet_notification_exit)

            val actionPrevious =
                Notification.Action.Builder(iconPrevious, "", pendingIntentPrevious).build()
            val actionPlayPause =
                Notification.Action.Builder(iconPlayPause, "", pendingIntentPlayPause).build()
            val actionNext = Notification.Action.Builder(iconNext, "", pendingIntentNext).build()
            val actionExit = Notification.Action.Builder(iconExit, "", pendingIntentExit).build()

            val builder = Notification.Builder(this, CHANNEL_ID)

            // The indices refer to actions in the order they are added (0 previous, 1 play/pause,
            // 2 next, 3 exit). The collapsed view therefore shows play/pause, next and exit.
            // Changing the addAction order changes which buttons appear there.
            val mediaStyle = Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3)
            builder.setStyle(mediaStyle)
            builder.setSmallIcon(R.drawable.fin_applet_notification_logo)

            builder.setContentTitle(title)
            builder.setContentText(info)

            val bitmap: Bitmap? = backgroundAudioManager.getCoverBitmap()
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }

            builder.addAction(actionPrevious)
            builder.addAction(actionPlayPause)
            builder.addAction(actionNext)
            builder.addAction(actionExit)

            return builder.build()

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val iconPrevious = R.drawable.fin_applet_notification_previous
            val iconPlayPause: Int
            if (actionPlaying) {
                iconPlayPause = R.drawable.fin_applet_notification_pause
            } else {
                iconPlayPause = R.drawable.fin_applet_notification_play
            }
            val iconNext = R.drawable.fin_applet_notification_next
            val iconExit = R.drawable.fin_applet_notification_exit

            val actionPrevious =
                Notification.Action.Builder(iconPrevious, "", pendingIntentPrevious).build()
            val actionPlayPause =
                Notification.Action.Builder(iconPlayPause, "", pendingIntentPlayPause).build()
            val actionNext = Notification.Action.Builder(iconNext, "", pendingIntentNext).build()
            val actionExit = Notification.Action.Builder(iconExit, "", pendingIntentExit).build()

            val builder = Notification.Builder(this)
            builder.setPriority(Notification.PRIORITY_LOW)

            val mediaStyle = Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3)
            builder.setStyle(mediaStyle)
            builder.setSound(null)
            builder.setSmallIcon(R.drawable.fin_applet_notification_logo)
            builder.setContentTitle(title)
            builder.setContentText(info)
            val bitmap: Bitmap? = backgroundAudioManager.getCoverBitmap()
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }
            builder.addAction(actionPrevious)
            builder.addAction(actionPlayPause)
            builder.addAction(actionNext)
            builder.addAction(actionExit)

            return builder.build()

        } else {

            // Below Lollipop, MediaStyle comes from the androidx media library. If a class cannot
            // be loaded, the NoClassDefFoundError is caught here rather than in
            // createNotification, because it is an Error and not an Exception.
            try {

                val builderCompat = NotificationCompat.Builder(this)
                builderCompat.setPriority(NotificationCompat.PRIORITY_LOW)
                val mediaStyle =
                    androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3)
                builderCompat.setStyle(mediaStyle)
                builderCompat.setSound(null)
                builderCompat.setSmallIcon(R.drawable.fin_applet_notification_logo)
                builderCompat.setContentTitle(title)
                builderCompat.setContentText(info)
                val bitmap: Bitmap? = backgroundAudioManager.getCoverBitmap()
                if (bitmap != null) {
                    builderCompat.setLargeIcon(bitmap)
                }
                builderCompat.addAction(
                    R.drawable.fin_applet_notification_previous,
                    "",
                    pendingIntentPrevious
                )
                if (actionPlaying) {
                    builderCompat.addAction(
                        R.drawable.fin_applet_notification_pause,
                        "",
                        pendingIntentPlayPause
                    )
                } else {
                    builderCompat.addAction(
                        R.drawable.fin_applet_notification_play,
                        "",
                        pendingIntentPlayPause
                    )
                }
                builderCompat.addAction(R.drawable.fin_applet_notification_next, "", pendingIntentNext)
                builderCompat.addAction(R.drawable.fin_applet_notification_exit, "", pendingIntentExit)

                return builderCompat.build()

            } catch (t: NoClassDefFoundError) {
                // 没有 appcompat v7，使用 androidx 的 support 包
                Log.e("BackgroundAudioService", t.toString())
                Log.e(
                    "BackgroundAudioService",
                    "appcompat v7 NotificationCompat not found, to use androidx NotificationCompat"
                )
                return createNotificationUseAndroidX(
                    title,
                    info,
                    pendingIntentPrevious,
                    pendingIntentPlayPause,
                    pendingIntentNext,
                    pendingIntentExit
                )
            }
        }
    }

    /**
     * Used whenever a richer builder fails. It shows only the title, the subtitle and any cover
     * image, with no style and no action buttons, so the notification offers no playback controls
     * in this state.
     */
    private fun buildSimpleNotification(): Notification {
        val title = backgroundAudioManager.getTitle()
        val album = backgroundAudioManager.getAlbum() ?: ""
        val artist = backgroundAudioManager.getArtist() ?: ""

        // Same album/artist join as buildNotification.
        val info = album.let {
            if (it.isNotEmpty()) "$it - " else it
        } + artist

        val builder: Notification.Builder

        // The same channel is ensured here, because this method can run without buildNotification
        // having created it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, "audio", NotificationManager.IMPORTANCE_LOW)
            notificationChannel.setSound(null, null)
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            builder = Notification.Builder(this, CHANNEL_ID)
        } else {
            builder = Notification.Builder(this)
        }

        builder.setPriority(Notification.PRIORITY_LOW)
        builder.setSound(null)
        builder.setSmallIcon(R.drawable.fin_applet_notification_logo)
        builder.setContentTitle(title)
        builder.setContentText(info)
        val bitmap: Bitmap? = backgroundAudioManager.getCoverBitmap()
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        return builder.build()
    }

    /**
     * Builds the same notification as the compat branch, but looks up every class and method by
     * name through reflection. A missing library then surfaces as a catchable Throwable instead of
     * failing at link time.
     */
    private fun createNotificationUseAndroidX(
        title: String?,
        info: String,
        pendingIntentPrevious : PendingIntent,
        pendingIntentPlayPause: PendingIntent,
        pendingIntentNext: PendingIntent,
        pendingIntentExit: PendingIntent,
    ): Notification {

        try {

            val builderCompatType = Class.forName("androidx.core.app.NotificationCompat\$Builder")
            var builderCompat = builderCompatType.getConstructor(Context::class.java).newInstance(this)
            builderCompatType.getMethod("setPriority", Int::class.java).invoke(builderCompat, NotificationCompat.PRIORITY_LOW)
            val notificationCompatStyleType = Class.forName("androidx.core.app.NotificationCompat\$Style")
            val setStyleMethod = builderCompatType.getMethod("setStyle", notificationCompatStyleType)
            val mediaStyleType = Class.forName("androidx.media.app.NotificationCompat\$MediaStyle")
            var mediaStyle = mediaStyleType.newInstance()
            // An IntArray is passed for the method's vararg parameter, with the same compact-view
            // indices as the other builders.
            mediaStyleType.getMethod("setShowActionsInCompactView", IntArray::class.java).invoke(mediaStyle, intArrayOf(1, 2, 3))
            setStyleMethod.invoke(builderCompat, mediaStyle)
            // The null is passed as the Uri argument, which clears the notification sound.
            builderCompatType.getMethod("setSound", Uri::class.java).invoke(builderCompat, null)
            builderCompatType.getMethod("setSmallIcon", Int::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_logo)
            builderCompatType.getMethod("setContentTitle", CharSequence::class.java).invoke(builderCompat, title)
            builderCompatType.getMethod("setContentText", CharSequence::class.java).invoke(builderCompat, info)
            val bitmap: Bitmap? = backgroundAudioManager.getCoverBitmap()
            if (bitmap != null) {
                builderCompatType.getMethod("setLargeIcon", Bitmap::class.java).invoke(builderCompat, bitmap)
            }
            // The actions are added in the same order as elsewhere so that the indices 1, 2, 3
            // above resolve to play/pause, next and exit.
            builderCompatType.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_previous, "", pendingIntentPrevious)
            if (actionPlaying) {
                builderCompatType.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_pause, "", pendingIntentPlayPause)
            } else {
                builderCompatType.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_play, "", pendingIntentPlayPause)
            }
            builderCompatType.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_next, "", pendingIntentNext)
            builderCompatType.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java).invoke(builderCompat, R.drawable.fin_applet_notification_exit, "", pendingIntentExit)

            return builderCompatType.getMethod("build").invoke(builderCompat) as Notification

        } catch (t: Throwable) {
            Log.e("BackgroundAudioService", t.toString())
            Log.e("BackgroundAudioService", "createNotificationUseAndroidX failed! please implementation 'appcompat-v7' or 'androidx'")
        }

        Log.e("BackgroundAudioService", "createNotificationUseAndroidX failed! to create simple Notification")

        return buildSimpleNotification()
    }

    /**
     * The flag is cleared before the pause so that the rebuilt notification shows the play button.
     */
    private fun pausePlayback() {
        actionPlaying = false
        backgroundAudioManager.pause()
        updateNotification()
    }

    /**
     * stopSelf leads to onDestroy, which calls this again, so stop may run twice for one stop.
     */
    private fun stopPlayback() {
        actionPlaying = false
        backgroundAudioManager.stop()
        stopSelf()
    }

    /**
     * Stops only when the manager does not report a paused state, so a paused session survives
     * this command.
     */
    private fun stopIfNotPaused() {
        if (!backgroundAudioManager.isPaused()) {
            stopPlayback()
        }
    }

    companion object {

        /**
         * Every build and repost uses this ID, which is what lets each update replace the
         * foreground notification.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * The channel ID and the visible channel name are both "audio".
         */
        private const val CHANNEL_ID = "audio"

        /**
         * Only PLAY, PAUSE and EXIT are in the receiver's filter. PREVIOUS and NEXT are used only
         * as the actions of the notification's broadcasts.
         */
        private const val ACTION_PREVIOUS = "finclip.backgroundaudio.PREVIOUS"
        private const val ACTION_PLAY = "finclip.backgroundaudio.PLAY"
        private const val ACTION_PAUSE = "finclip.backgroundaudio.PAUSE"
        private const val ACTION_NEXT = "finclip.backgroundaudio.NEXT"
        private const val ACTION_EXIT = "finclip.backgroundaudio.EXIT"

    }
}
