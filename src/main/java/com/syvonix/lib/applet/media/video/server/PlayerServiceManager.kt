/*
 * Registers player sessions for the whole process under "appId:pageId:playerId". Creating the
 * first session also starts and binds the foreground PlayerService, whose binder callers read
 * through getPlayerBinder. Creating a session under a key already in use releases the old session,
 * and destroying one removes and releases it. The binder field is set only when the connection
 * callback arrives, so getPlayerBinder answers null before then and after the service disconnects.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.player.PlayerSession
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * The player sessions of this process, by applet, page and player id. The first session starts
 * and binds PlayerService, which keeps playback in the foreground.
 */
object PlayerServiceManager {

    private val sessions = LinkedHashMap<String, PlayerSession>()
    private var binder: IPlayerService? = null
    /**
     * Set before binding and never cleared, so the service is started and bound at most once per
     * process, even after every session is destroyed.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = IPlayerService.PlayerServiceStub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    private fun key(appId: String, pageId: Int, playerId: String) = "$appId:$pageId:$playerId"

    fun createPlayerContext(host: AppHost, pageId: Int, playerId: String, options: PlayerOptions?): PlayerSession {
        val session = PlayerSession(host, pageId, playerId, options)
        // put returns the session that was under this key before, and that session is released. A
        // second create for the same ids therefore never leaves the earlier session unreleased.
        sessions.put(key(host.appId, pageId, playerId), session)?.release()
        if (!bound) {
            bound = true
            PlayerService.start(host.activity, true)
            val intent = Intent(host.activity, PlayerService.getForegroundService()).putExtra("isEmbedVideoPlayerWording", true)
            // Binding through the application context keeps the connection from being tied to this
            // one activity's lifetime.
            host.activity.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        return session
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerSession? = sessions[key(appId, pageId, playerId)]

    /**
     * Scans every session and matches the activity by identity rather than by appId, so it finds
     * the session even when the caller has no applet id.
     */
    fun getPlayerContext(activity: Activity, pageId: Int, playerId: String): PlayerSession? =
        sessions.values.firstOrNull { it.getHost().activity === activity && it.getPageId() == pageId && it.getPlayerId() == playerId }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        sessions.remove(key(appId, pageId, playerId))?.release()
    }

    fun getPlayerBinder(): IPlayerService? = binder
}
