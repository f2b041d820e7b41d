/*
 * Checks the DLNA cast handler end to end. The handler is one shared instance, and a device search
 * reports devices through a registry listener. Cast, pause, seek and stop commands go to the found
 * device, while transport state changes arrive through a subscription listener. A one-off status
 * query through DLNACastLoopStatusInfoHelper reads position and transport state between the seek
 * and the stop. A second test covers how raw transport state text maps onto CastTransportState.
 */
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.IDLNASubscriptionListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DLNACastTest {

    @Test
    fun castPausesSeeksAndStopsOnTheFoundDevice() {
        val handler = DLNACastHandlerHelper.getDLNACastHandler()
        assertSame(handler, DLNACastHandlerHelper.getDLNACastHandler())
        val found = mutableListOf<CastMediaDevice>()
        handler.registerDeviceListener(object : OnCastMediaDeviceRegistryListener {
            override fun onDeviceAdded(device: CastMediaDevice) { found += device }
            override fun onDeviceUpdated(device: CastMediaDevice) {}
            override fun onDeviceRemoved(device: CastMediaDevice) {}
        })
        handler.searchDevice()
        // The search reports its device before returning, and the test expects exactly one.
        val device = found.single()
        val states = mutableListOf<CastTransportState>()
        handler.registerSubscriptionListener(object : IDLNASubscriptionListener {
            override fun onSubscriptionTransportStateChanged(state: CastTransportState) { states += state }
        })

        // The video's duration is given in milliseconds, 90 000 ms here.
        handler.cast(device, CastVideo("http://127.0.0.1/movie.mp4", duration = 90_000))
        handler.pause()
        handler.seekTo(75_000)
        var position: CastPositionInfo? = null
        var transport: CastTransportState? = null
        // The status query runs after the pause and the seek but before stop, so it sees the
        // paused state at the position sought.
        DLNACastLoopStatusInfoHelper.getCastStatusInfo(device, object : DLNALoopGetInfoListener {
            override fun onGetCastPositionInfo(info: CastPositionInfo) { position = info }
            override fun onGetCastTransportState(state: CastTransportState) { transport = state }
        })
        handler.stop()

        // Position and duration come back in whole seconds with matching hh:mm:ss text: 75 000 ms
        // is 75 s or 00:01:15, and 90 000 ms is 90 s or 00:01:30.
        assertEquals(CastPositionInfo(75, 90, "00:01:15", "00:01:30"), position)
        assertEquals(CastTransportState.PAUSED_PLAYBACK, transport)
        // The seek produces no transport state of its own; only the play, pause and stop changes
        // are heard.
        assertEquals(listOf(CastTransportState.PLAYING, CastTransportState.PAUSED_PLAYBACK, CastTransportState.STOPPED), states)
    }

    @Test
    fun anUnknownTransportStateIsCustomCarryingTheRawText() {
        assertSame(CastTransportState.PLAYING, CastTransportState.valueOrCustomOf("PLAYING"))
        // Matching is case-sensitive, so lower-case text is not PLAYING but CUSTOM, which keeps
        // the original text in value.
        val state = CastTransportState.valueOrCustomOf("playing")
        assertSame(CastTransportState.CUSTOM, state)
        assertEquals("playing", state.value)
    }
}
