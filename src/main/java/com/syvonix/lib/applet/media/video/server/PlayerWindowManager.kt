/*
 * Holds process-wide window state for video players. This is the one session shown in
 * picture-in-picture and the set of "pageId:playerId" keys now in fullscreen. It also sends the
 * owning page a custom video event when picture-in-picture starts or ends.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.player.PlayerSession
import org.json.JSONObject

/**
 * Which video is in the picture-in-picture window, and which are in fullscreen.
 */
object PlayerWindowManager {

    var videoPlayerInPipMode: PlayerSession? = null

    private val fullscreenPlayers = HashSet<String>()

    fun setFullscreenMode(pageId: Int, playerId: String, fullscreen: Boolean) {
        // Keys leave out the applet, so two applets with the same page and player ids share one
        // entry.
        if (fullscreen) fullscreenPlayers.add("$pageId:$playerId") else fullscreenPlayers.remove("$pageId:$playerId")
    }

    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean = "$pageId:$playerId" in fullscreenPlayers

    fun isInFullscreenMode(): Boolean = fullscreenPlayers.isNotEmpty()

    /**
     * Tells the player's page that its video entered or left picture-in-picture.
     */
    fun videoNotifyEnterOrLeave(appHost: AppHost, player: PlayerSession, enter: Boolean) {
        val data = JSONObject()
            .put("eventName", if (enter) "onVideoEnterPictureInPicture" else "onVideoLeavePictureInPicture")
            .put("videoPlayerId", player.getPlayerId())
            .toString()
        // Every step may yield null. When the page manager, the page or its core is missing, the
        // event is dropped without notice.
        appHost.getPageManager()?.findPageById(player.getPageId())?.pageCore?.subscribeHandler("custom_event_onVideoEvent", data)
    }
}
