/*
 * Drives BJYPlaybackUIFlutterPlugin through a FlutterHost under Robolectric. Each test attaches
 * the plugin, sends method calls on its channel, then checks the activities the plugin starts and
 * the messages it sends back toward Dart. Started intents are taken one at a time from the host
 * activity's shadow. Outgoing messages are read only after the main looper is drained. The
 * download test makes RxJava run IO work inline, and the After hook removes that override once the
 * test ends.
 */
package com.baijiayun.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baijiayun.BJYPlayerSDK;
import com.baijiayun.download.DownloadManager;
import com.baijiayun.download.DownloadModel;
import com.baijiayun.flutter.bjy_playbackui_flutter.BJYPlaybackUIFlutterPlugin;
import com.baijiayun.videoplayer.ui.activity.PBRoomActivity;
import com.baijiayun.videoplayer.ui.activity.VideoPlayActivity;
import com.baijiayun.videoplayer.ui.bean.VideoPlayerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.flutter.FlutterHost;
import io.flutter.plugin.platform.PlatformView;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class BJYPlaybackUIFlutterPluginTest {
    /**
     * Method channel the plugin answers on; the same name prefixes every message the plugin sends
     * to Dart on its own behalf, as the expected strings show.
     */
    private static final String CHANNEL = "bjy_playbackui_flutter";
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh host with no
     * queued intents or messages.
     */
    private final FlutterHost host = new FlutterHost();

    @After
    public void resetRx() {
        // Removes the IO scheduler handler set in the download test; without this, later tests in
        // the same JVM would still run IO work on the trampoline.
        RxJavaPlugins.reset();
    }

    /**
     * Pairs alternating arguments into a map, e.g. args("a", 1, "b", 2) gives {a=1, b=2}; an odd
     * count fails with ArrayIndexOutOfBoundsException on the last key, and a non-String key fails
     * the cast.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Pops the next intent the host activity started, or null when none is queued, so each call
     * consumes exactly one launch.
     */
    private Intent started() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    /**
     * Runs pending main-looper tasks first so posted messages are recorded, then returns and
     * clears them, so each call sees only what was sent since the previous call.
     */
    private String dart() {
        shadowOf(Looper.getMainLooper()).idle();
        String sent = host.toDart.toString();
        host.toDart.clear();
        return sent;
    }

    /**
     * Checks one fragment of the drained messages and passes the whole text as the failure
     * message, so a mismatch shows everything that was sent.
     */
    private void sent(String part) {
        String sent = dart();
        assertTrue(sent, sent.contains(part));
    }

    @Test
    public void startsVideoAndPlaybackWithTheirExtrasAndReportsThePlayer() {
        host.attach(new BJYPlaybackUIFlutterPlugin(), true);
        host.call(CHANNEL, "initSDK", args("customDomain", "school"));
        // initSDK copies customDomain into the static BJYPlayerSDK.CUSTOM_DOMAIN, which later
        // tests see as well.
        assertEquals("school", BJYPlayerSDK.CUSTOM_DOMAIN);

        // The call's rendered result is the string "null". The string id "42" is passed on as the
        // long extra 42.
        assertEquals("null", host.call(CHANNEL, "startVideo", args("videoID", "42", "token", "t", "videoConfig", args("userName", "Ann"))));
        Intent video = started();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(42L, video.getLongExtra("videoId", 0));
        VideoPlayerConfig config = (VideoPlayerConfig) video.getSerializableExtra("videoPlayerConfig");
        assertEquals("Ann", config.userName);
        // Fields missing from videoConfig keep their defaults: breakpoint play on, looping off,
        // orientation left null.
        assertTrue(config.supportBreakPointPlay && !config.supportLooping);
        assertNull(config.isLandscape);

        // With no video service for id 42 the player fails. Dart gets this twice: first as status
        // ERROR, then as onError with code -1 and keepAlive=true.
        Robolectric.buildActivity(VideoPlayActivity.class, video).setup();
        assertEquals("[bjy_playbackui_flutter onPlayerStatus ERROR, bjy_playbackui_flutter onError "
                + "{keepAlive=true, code=-1, message=no video service for video 42}]", dart());

        // The keys map to pb_room_* extras: roomID to id, roomToken to token, session_id to
        // session id, clipedVersion to an int version, giving "7 rt 5 2".
        host.call(CHANNEL, "startPlayback", args("roomID", "7", "roomToken", "rt",
                "playbackConfig", args("session_id", "5", "clipedVersion", 2)));
        Intent playback = started();
        assertEquals(PBRoomActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("7 rt 5 2", playback.getStringExtra("pb_room_id") + " " + playback.getStringExtra("pb_room_token") + " "
                + playback.getStringExtra("pb_room_session_id") + " " + playback.getIntExtra("pb_room_version", 0));
        // An empty session_id leaves the session extra out altogether rather than storing an empty
        // string.
        host.call(CHANNEL, "startPlayback", args("roomID", "7", "playbackConfig", args("session_id", "")));
        assertFalse(started().hasExtra("pb_room_session_id"));

        // A local video that was never downloaded starts no activity.
        host.call(CHANNEL, "startLocalVideo", args("videoID", "404"));
        assertNull(started());
    }

    @Test
    public void downloadsMoveThroughTheirStatesAndPlayOffline() throws Exception {
        // The trampoline runs download work inside each host.call, so every event of a download is
        // already queued when the next dart() reads it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Files in the folder handed to DownloadManager.setSourceFolder are what downloads read:
        // video_77 of 100000 bytes, a 10-byte playback_8_0 and a one-byte signal file for it.
        File server = Files.createTempDirectory("server").toFile();
        new RandomAccessFile(new File(server, "video_77"), "rw").setLength(100_000);
        new RandomAccessFile(new File(server, "playback_8_0"), "rw").setLength(10);
        Files.write(new File(server, "playback_8_0.signal").toPath(), new byte[]{1});
        DownloadManager.setSourceFolder(server.getPath());
        host.attach(new BJYPlaybackUIFlutterPlugin(), true);

        host.call(CHANNEL, "downloadVideo", args("videoID", "77", "token", "t"));
        // Shrinks each event to "status event downloadedLength;". For example, the final message
        // becomes "status=4 onFinish 100000;", and the closing bracket of the list is left over at
        // the end.
        String events = dart().replaceAll("[^\\]]*?(status=\\d).*?downloadedLength=(\\d+), totalLength=100000, event=(\\w+)}}", "$1 $3 $2;");
        // 100000 bytes arrive as progress at 65536, then at 100000. Status stays 1 while the
        // download runs and turns 4 at onFinish.
        assertEquals("status=1 onStarted 0;status=1 onProgress 65536;status=1 onProgress 100000;status=4 onFinish 100000;]", events);
        // The copy lands under the activity's files dir at download/video_77, with the full
        // length.
        assertEquals(100_000, new File(host.activity.getFilesDir(), "download/video_77").length());
        String all = host.call(CHANNEL, "getAllDownloadInfo", null);
        assertTrue(all, all.contains("videoId=77, definition=0, sessionId=0, downloadedLength=100000, totalLength=100000, type=0, roomId=0, status=4"));

        host.call(CHANNEL, "downloadVideo", args("videoID", "78"));
        // Video 78 has no file in the source folder, so its error event carries keepAlive=false.
        sent("{event=onError, keepAlive=false, errorMsg=no such file on the server: video_78}");

        // Playback tasks are then paused, resumed and cancelled by roomID alone; no sessionID is
        // passed.
        host.call(CHANNEL, "downloadPlayback", args("roomID", "8", "sessionID", ""));
        host.call(CHANNEL, "pauseDownloadWithRoomIDAndSessionID", args("roomID", "8"));
        // The pause reports status 2 with 0 of 10 bytes.
        sent("roomId=8, status=2}, state={downloadedLength=0, totalLength=10, event=onPaused}");
        host.call(CHANNEL, "startDownloadWithRoomIDAndSessionID", args("roomID", "8"));
        sent("event=onFinish");

        host.call(CHANNEL, "startLocalPlayback", args("roomID", "8"));
        Intent playback = started();
        // Local playback passes the signal's DownloadModel; its file length of 1 matches the one
        // byte written above.
        assertEquals(1, ((DownloadModel) playback.getSerializableExtra("signalDownloadModel")).getFile().length());
        host.call(CHANNEL, "startLocalVideo", args("videoID", "77"));
        Robolectric.buildActivity(VideoPlayActivity.class, started()).setup();
        // The finished video 77 plays offline: PREPARED, then a playing-time event with zero time
        // and duration.
        assertEquals("[bjy_playbackui_flutter onPlayerStatus PREPARED, bjy_playbackui_flutter onPlayingTime "
                + "{currentTime=0, duration=0, keepAlive=true}]", dart());

        host.call(CHANNEL, "cancelDownloadWithRoomIDAndSessionID", args("roomID", "8"));
        sent("event=onDeleted");
        // Cancelling deletes the task, so its room no longer appears in getAllDownloadInfo.
        assertFalse(host.call(CHANNEL, "getAllDownloadInfo", null).contains("roomId=8"));
    }

    @Test
    public void thePlayerViewSendsItsEventsOnItsOwnChannel() {
        host.attach(new BJYPlaybackUIFlutterPlugin(), true);
        host.call(CHANNEL, "initSDK", null);
        Map<String, Object> args = args("playerConfig", args("isLandscape", true), "customDomain", "d2",
                "vid", "42", "token", "t", "isOffline", false);
        // The factory registered as "flutter_bjy_player_view" builds view id 3 from the creation
        // args; creating it applies customDomain "d2" to the SDK global.
        PlatformView view = host.engine.getPlatformViewRegistry().getFactory("flutter_bjy_player_view").create(host.activity, 3, args);
        assertEquals("d2", BJYPlayerSDK.CUSTOM_DOMAIN);
        view.getView().performClick();
        // Events go out on a channel named NativePlayerView_<id>, not on the plugin channel. Here
        // onError carries no keepAlive, and clicking the view toggles the screen, reporting false.
        assertEquals("[com.baijiayun.flutter.NativePlayerView_3 onPlayerStatus ERROR, com.baijiayun.flutter.NativePlayerView_3 onError "
                + "{code=-1, message=no video service for video 42}, com.baijiayun.flutter.NativePlayerView_3 onToggleScreen false]", dart());

        // The same map is reused for view 4. With isOffline true and no finished local video, it
        // sends only onError, with no status event first.
        args.put("playerConfig", new HashMap<String, Object>());
        args.put("isOffline", true);
        host.engine.getPlatformViewRegistry().getFactory("flutter_bjy_player_view").create(host.activity, 4, args);
        assertEquals("[com.baijiayun.flutter.NativePlayerView_4 onError {code=-1, message=no local video info or not finish}]", dart());
    }
}
