/*
 * Runs PlayerService as a started and bound service under Robolectric and drives the player it
 * hands out through its binder interface. Starting the service with an intent puts it in the
 * foreground. The binder from onBind is then wrapped with
 * IPlayerService.PlayerServiceStub.asInterface. Players are fetched by app, index and id, given
 * listeners and a path, then prepared and played while the main looper is idled until the
 * registered 4000 ms media completes. destroyForeground, called through the binder, takes the
 * service out of the foreground.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.OnCompletionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    @Test
    fun boundServiceHandsOutOnePlayerPerIdThatPlaysAFile() {
        // The path is registered with ShadowMediaPlayer as 4000 ms of media, which is what the
        // player prepares and plays below.
        val path = "/sdcard/movie.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(4000, 0))
        val start = Intent().putExtra("isEmbedVideoPlayerWording", true)
        // Starting the service posts a foreground notification before any binding happens.
        val controller = Robolectric.buildService(PlayerService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        val service = IPlayerService.PlayerServiceStub.asInterface(controller.get().onBind(start))

        val player = service.getPlayer("app", 0, "v1")
        // The same app, index and id return the same player, while changing only the index gives a
        // different one.
        assertSame(player, service.getPlayer("app", 0, "v1"))
        assertNotSame(player, service.getPlayer("app", 1, "v1"))
        var prepared = false
        var completedBy: IPlayer? = null
        // Preparation is reported through OnPreparedImpl's main-thread hook, so prepared turns
        // true only after the looper is idled.
        player.setOnPreparedListener(object : OnPreparedImpl() {
            override fun onPreparedAtMainThread() { prepared = true }
        })
        player.setOnCompletionListener(object : OnCompletionListener.OnCompletionListenerStub() {
            override fun onCompletion(p: IPlayer) { completedBy = p }
        })
        player.setDataSource(path)
        player.prepareAsync()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prepared)
        assertEquals(4000, player.duration)
        player.start()
        assertTrue(player.isPlaying)
        // Idling 5 seconds runs past the 4000 ms duration, so the completion listener hears this
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertSame(player, completedBy)

        service.destroyForeground()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun withoutTheWordingFlagTheServiceStillEntersTheForeground() {
        // An intent without the wording flag is still enough for the service to enter the
        // foreground and stay there.
        val controller = Robolectric.buildService(PlayerService::class.java, Intent()).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertFalse(shadowOf(controller.get()).isForegroundStopped)
    }
}
