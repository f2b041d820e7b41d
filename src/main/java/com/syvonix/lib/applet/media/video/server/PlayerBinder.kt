/*
 * Serves the player-service binder interface by keeping one AppPlayerManager per app id. A manager
 * is created on the first getPlayer call for its id and is then reused for later players of that
 * app. Manager lookup-or-create and age propagation are synchronized on this binder.
 * destroyForeground is passed on to the owning PlayerService, and releaseAppPlayerManager drops an
 * app's manager so the next request creates a fresh one.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.IBinder

import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

import java.util.HashMap

internal class PlayerBinder(val service: PlayerService) : IPlayerService.PlayerServiceStub() {

    //appId - AppPlayerManager
    private val appPlayerManagerMap = HashMap<String, AppPlayerManager>()

    //死亡通知
    private val deathRecipient = IBinder.DeathRecipient {}

    init {
        // The recipient's body is empty, so a death notice is received and ignored.
        linkToDeath(deathRecipient, 0)
    }

    @Synchronized
    private fun ageIncrease() {
        // The loop walks a copy, so changes made to the map while it runs, for example through
        // releaseAppPlayerManager, do not disturb the iteration.
        val cloneMap = HashMap<String, AppPlayerManager>(appPlayerManagerMap)
        for (entry in cloneMap.entries) {
            val appPlayerManager = entry.value
            appPlayerManager.ageIncrease()
        }
    }

    @Synchronized
    private fun obtainAppPlayerManager(appId: String): AppPlayerManager {
        var appPlayerManager = appPlayerManagerMap[appId]
        if (appPlayerManager == null) {
            appPlayerManager = AppPlayerManager(this, appId)
            appPlayerManagerMap[appId] = appPlayerManager
        }
        return appPlayerManager
    }

    override fun destroyForeground() {
        service.destroyNormalForeground()
    }

    override fun getPlayer(appId: String, index: Int, playerId: String): IPlayer {
        val aidless = obtainAppPlayerManager(appId)
        return aidless.getIPlayer(index, playerId)
    }

    fun releaseAppPlayerManager(appId: String) {
        appPlayerManagerMap.remove(appId)
    }

    companion object {
        private const val TAG = "PlayerBinder"
        /**
         * 1000 * 15 gives 15 000 ms, that is, 15 seconds.
         */
        internal const val AGE_CHANGE_PERIOD = 1000 * 15L
    }
}
