/*
 * Keeps one media player per page index and player id for a single applet, and releases players
 * that stay idle. getIPlayer creates or reuses a player and resets its age. ageIncrease, called
 * from outside, ages idle players and releases them. Both methods share the manager's lock.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.IPlayer

/**
 * The players of one applet, one per page index and player id. A player that stays idle (not
 * playing) for MAX_AGE age steps of PlayerBinder is released; when none is left, the binder
 * forgets this applet.
 */
internal class AppPlayerManager(private val binder: PlayerBinder, private val appId: String) {

    private class Entry(val player: AbsFinMediaPlayer, var age: Int = 0)

    private val players = HashMap<String, Entry>()

    @Synchronized
    fun getIPlayer(index: Int, playerId: String): IPlayer {
        /**
         * For index 0 and player "video1" the key is "0:video1". The first call for a key creates
         * the player, and later calls return the same one.
         */
        val entry = players.getOrPut("$index:$playerId") { Entry(FinMediaPlayerClient.getMediaPlayer()) }
        entry.age = 0
        return entry.player
    }

    @Synchronized
    fun ageIncrease() {
        val iterator = players.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.player.isPlaying) {
                entry.age = 0
            } else if (++entry.age >= MAX_AGE) {
                entry.player.release()
                iterator.remove()
            }
        }
        // This also holds for a manager that never handed out a player, which is dropped on its
        // first step.
        if (players.isEmpty()) {
            binder.releaseAppPlayerManager(appId)
        }
    }

    companion object {
        private const val MAX_AGE = 4
    }
}
