/*
 * Prints what happens rather than asserting it. call turns key and value pairs into the argument
 * map, sends it on a channel and prints the direct reply. print then drains the work the call set
 * off and lists the started screens and the messages to Dart. The steps must keep their order. The
 * playback calls need the SDK init, the source folder on disk and the download that the earlier
 * calls start.
 */
package com.syvonix.mop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baijiayun.download.DownloadManager;
import com.baijiayun.flutter.bjy_liveui_flutter.BJYLiveUIFlutterPlugin;
import com.baijiayun.flutter.bjy_playbackui_flutter.BJYPlaybackUIFlutterPlugin;
import com.syvonix.mop.service.MopPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.flutter.FlutterHost;

/**
 * Does the Flutter engine's part: attaches the mop and Baijiayun plugins to the stand-in engine and
 * an Activity, sends method calls as Dart would, and prints the replies, the screens started and
 * what the plugins sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginsStart {
    private final FlutterHost host = new FlutterHost();

    /**
     * pairs must alternate a String key and its value.
     */
    private void call(String channel, String method, Object... pairs) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        // Prints the direct reply of host.call first, then print shows what the call set off.
        System.out.println("call " + channel + "." + method + args + " -> " + host.call(channel, method, args));
        print();
    }

    /** Lets the downloads' worker and the main looper run, then prints what the plugins did. */
    private void print() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Started activities queue up on the shadow activity; taking them until null prints each
        // one once.
        for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + intent.getComponent().getClassName() + " " + intent.getExtras());
        }
        for (String message : host.toDart) {
            System.out.println("  to Dart: " + message);
        }
        // Clearing the list makes each print show only what arrived since the previous call.
        host.toDart.clear();
    }

    @Test
    public void run() throws Exception {
        host.attach(new MopPlugin(), true);
        // Listening on mop_event before the send lets the onClose event reach Dart. MopPluginTest
        // shows that events sent without a listener are dropped.
        host.messenger.listen("mop_event", null);
        MopPluginService.getInstance().getMopEventStream().send("applet", "onClose", "demo");
        call("mop", "openApplet", "appId", "demo");

        host.attach(new BJYLiveUIFlutterPlugin(), true);
        call("bjy_liveui_flutter", "initSDK", "domain", "demo");
        // Each layout template is tried with the same code and user, so the output shows which
        // screen each one starts.
        for (String template : new String[]{"triple", "enterprise", "sell", "professional"}) {
            call("bjy_liveui_flutter", "startLiveByCodeWithLayoutTemplateAndCodeAndUserName",
                    "code", "c1", "userName", "Ann", "template", template);
        }

        // Creates video_42 with a length of 100,000 bytes in a temporary folder and gives the
        // folder to DownloadManager before the playback plugin is attached. The file name matches
        // videoID 42 used below.
        File server = Files.createTempDirectory("server").toFile();
        new RandomAccessFile(new File(server, "video_42"), "rw").setLength(100_000);
        DownloadManager.setSourceFolder(server.getPath());
        host.attach(new BJYPlaybackUIFlutterPlugin(), true);
        call("bjy_playbackui_flutter", "initSDK", "customDomain", "demo");
        // Play online, then the download calls in order: download a playback, download video 42,
        // list the downloads, and play it offline.
        call("bjy_playbackui_flutter", "startVideo", "videoID", "42", "token", "t");
        call("bjy_playbackui_flutter", "downloadPlayback", "roomID", "7", "sessionID", "1");
        call("bjy_playbackui_flutter", "downloadVideo", "videoID", "42", "token", "t");
        call("bjy_playbackui_flutter", "getAllDownloadInfo");
        call("bjy_playbackui_flutter", "startLocalVideo", "videoID", "42");
        Map<String, Object> args = new HashMap<>();
        args.put("playerConfig", new HashMap<String, Object>());
        args.put("customDomain", "demo");
        args.put("vid", "42");
        args.put("token", "t");
        args.put("isOffline", true);
        // Creates the player view as the Flutter engine would, through the factory registered as
        // flutter_bjy_player_view, with view id 1 and these creation arguments. It is marked
        // offline for the downloaded video and then tapped.
        host.engine.getPlatformViewRegistry().getFactory("flutter_bjy_player_view").create(host.activity, 1, args).getView().performClick();
        System.out.println("player view 1 created offline, then tapped");
        print();
        // Cancels the download of video 42 after every step that uses it has run.
        call("bjy_playbackui_flutter", "cancelDownloadWithVideoID", "videoID", "42");
    }
}
