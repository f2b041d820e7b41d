/*
 * Drives the applet's backgroundAudioManager through ApisManager.handleEvent and hands the service
 * starts the module asks for to a BackgroundAudioService built by Robolectric. It then checks what
 * came back: callback answers recorded by a fake page bridge, and events pushed as scripts to the
 * host's service bridge. Robolectric never runs a started service by itself, so deliverStarts
 * drains the started-service queue into onStartCommand. The tests idle the main looper around each
 * step so posted work has run. Covered are the event order of play, pause, seek and stop, the
 * notification and its "next" action, stopping on ON_STOP, refusing incomplete play calls, and
 * starts held back behind the notification-permission question.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.PermissionsFragment
import com.syvonix.lib.applet.service.JSBridgeSender
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Robolectric's player keeps no playback speed; this one does, as a device's does. */
@Implements(MediaPlayer::class)
class ShadowPlayerWithSpeed : ShadowMediaPlayer() {
    /**
     * Each shadowed player keeps its own params, starting from a default PlaybackParams, so a
     * speed that was set can be read back.
     */
    private var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams() = params

    @Implementation
    protected fun setPlaybackParams(p: PlaybackParams) { params = p }
}

/** The applet's backgroundAudioManager calls, through the API manager, the service and back as events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayerWithSpeed::class])
class BackgroundAudioServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * answers holds each result passed to the fake bridge's invokeCallback, and toJs holds each
     * script sent to the service bridge.
     */
    private val answers = mutableListOf<String>()
    private val toJs = mutableListOf<String>()

    /**
     * Stands in for a page's JS bridge. Only invokeCallback records anything, so answers counts
     * the replies to the "cb" callback id.
     */
    private val bridge = object : JSBridgeListener {
        override fun getBridgeTag() = "PageJSBridge"
        override fun invokeCallback(callbackId: String, result: String) { answers += result }
        override fun invoke(eventName: String?, params: String?, callbackId: String) {}
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost

    /**
     * The activity is created but not started. serviceBridge is replaced so event scripts land in
     * toJs instead of reaching a WebView.
     */
    private fun applet(appId: String): ApisManager {
        FinAppEnv.setup(FinAppConfig.Builder().build(), true)
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).create().get()
        host = AppHost(activity, FinAppInfo().apply {
            this.appId = appId
            finStoreConfig = FinStoreConfig("k", "s", "http://localhost:8080", "", "api/v1/mop", "", "SHA")
        }, false, false, null, null)
        host.serviceBridge = object : JSBridgeSender {
            override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) { toJs += script }
        }
        return ApisManager(host)
    }

    /**
     * Wraps cname and data into one "backgroundAudioManager" event with callback id "cb".
     * org.json's put with a null value drops the key, so a call without data carries only cname.
     */
    private fun ApisManager.call(cname: String, data: JSONObject? = null) = handleEvent(
        Event("", "backgroundAudioManager", JSONObject().put("cname", cname).put("data", data).toString(), "cb"), bridge
    )

    /** Hands each start that the module asked for to the service, as Android does. */
    private fun deliverStarts(service: BackgroundAudioService) {
        // generateSequence stops at the first null, so every queued start is delivered in order,
        // each with startId 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 1) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keeps the text between the first and the last comma of each script, which must be the
     * event's JSON payload, and reads its "method".
     */
    private fun events() = toJs.map { JSONObject(it.substringAfter(",").substringBeforeLast(",")).getString("method") }

    @Test
    fun playPauseSeekAndStopReachTheAppletAsEvents() {
        val src = "https://example.invalid/song.mp3"
        // The media info gives the source a duration of 60000 ms, which onCanplay later reports as
        // 60.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Granting POST_NOTIFICATIONS up front means no permission question holds the starts back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val apis = applet("app1")
        val service = Robolectric.buildService(BackgroundAudioService::class.java).create().get()

        // The startTime is what brings the onSeeking and onSeeked pair around onPlay in the
        // expected event list.
        apis.call("play", JSONObject().put("src", src).put("title", "Song").put("epname", "Album")
            .put("singer", "Singer").put("startTime", 12.0).put("playbackRate", 3.0))
        shadowOf(Looper.getMainLooper()).idle()
        deliverStarts(service)
        // The playing notification uses id 1001. Its title is the track title and its text is
        // "epname - singer".
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Song", shown.extras.getString("android.title"))
        assertEquals("Album - Singer", shown.extras.getCharSequence("android.text").toString())
        // backgroundTasks stays true while audio plays and turns false again after stop.
        assertTrue(host.lifecycle.backgroundTasks)
        // The notification's "next" button asks the applet for the next song.
        shown.actions[2].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        apis.call("pause")
        apis.call("seek", JSONObject().put("currentTime", 30.0))
        apis.call("stop")
        shadowOf(Looper.getMainLooper()).idle()
        deliverStarts(service)

        // The events follow the calls in order: loading and playing with the start seek, onNext
        // from the notification button, then pause, seek and stop with the events each one raises.
        assertEquals(listOf("onWaiting", "onCanplay", "onSeeking", "onPlay", "onSeeked", "onNext", "onPause", "onTimeUpdate",
            "onSeeking", "onStop", "onTimeUpdate"), events())
        assertFalse(host.lifecycle.backgroundTasks)
        // toJs[1] is the second script, the onCanplay event, whose data holds the duration.
        val canplay = JSONObject(toJs[1].substringAfter(",").substringBeforeLast(","))
        assertEquals(60.0, canplay.getJSONObject("data").getDouble("duration"), 0.0)
        // There are four answers, one per bridge call: play, pause, seek and stop. The
        // notification's "next" raises an event but no answer.
        assertEquals(List(4) { "{\"errMsg\":\"backgroundAudioManager:ok\"}" }, answers)
    }

    @Test
    fun audioStopsWhenTheAppletLeavesTheScreenWithoutBackgroundAudioMode() {
        val src = "https://example.invalid/walk.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(60_000, 0))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val apis = applet("app4")
        val service = Robolectric.buildService(BackgroundAudioService::class.java).create().get()
        apis.call("play", JSONObject().put("src", src).put("title", "Walk"))
        shadowOf(Looper.getMainLooper()).idle()
        deliverStarts(service)
        // Stopping the host's lifecycle without background audio mode makes the module send a stop
        // to the service, which the second deliverStarts delivers.
        host.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        deliverStarts(service)
        assertTrue(events().toString(), "onStop" in events())
    }

    @Test
    fun playWithoutSourceOrTitleFailsAndStartsNothing() {
        val apis = applet("app2")
        // These play calls have no data, a title but no src, and a src but no title. Each gets a
        // fail answer.
        apis.call("play")
        apis.call("play", JSONObject().put("title", "Song"))
        apis.call("play", JSONObject().put("src", "https://example.invalid/a.mp3"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, answers.size)
        assertTrue(answers.toString(), answers.all { it.contains("fail") })
        // The empty start queue shows that a refused play asks the service for nothing.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun startsWaitForTheNotificationQuestionThenRunInTheirOrder() {
        // No permission is granted here, so the first play asks for POST_NOTIFICATIONS through
        // PermissionsFragment and holds every start until that is answered.
        val apis = applet("app3")
        apis.call("play", JSONObject().put("src", "https://example.invalid/b.mp3").put("title", "B"))
        apis.call("seek", JSONObject().put("currentTime", 5.0))
        apis.call("pause")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedService)

        // Answering the question releases the held starts, even when the answer is a denial.
        activity.fragmentManager.findFragmentByTag(PermissionsFragment.TAG)
            .onRequestPermissionsResult(42, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The released starts run in the order of their calls, read from each intent's "action"
        // extra.
        assertEquals(listOf("play", "seek", "pause"), generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("action") }.toList())
    }
}
