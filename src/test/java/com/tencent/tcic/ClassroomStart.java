/*
 * Runs one whole classroom session and prints each step instead of asserting, for a person to
 * read. The host side sets up TCICManager, listens for class events and the onClassExited
 * broadcast, and opens TCICClassActivity with a config. The page side then sends JSON messages
 * into the TCICJSBridge interface. Each step's effect is read as the JavaScript last run in the
 * shadow webview. Worker and main loopers are drained after each action so every step sees the
 * previous one finished.
 */
package com.tencent.tcic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.tcic.pages.TCICClassActivity;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host app's part: init the classroom SDK, open the class with its config, then act as the
 * page does (ask for the device info, send a custom message, register its video callbacks, close
 * the class), the X5 core's for one video element and TRTC's for the frames of its stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so opening the class meets no denied permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The system creates the SDK's init provider as the app's process starts.
        Robolectric.setupContentProvider(TCICInitProvider.class, "com.syvonix.lib.applet.tcicinitprovider");
        TCICManager manager = TCICManager.getInstance();
        manager.init(app);
        // The callback only prints, so the run goes on however the X5 init ends.
        manager.initX5Core("no-licence-key", new TBSSdkManageCallback() {
            @Override
            public void onCoreInitFinished() {
                System.out.println("X5 core init finished");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                System.out.println("X5 view init finished, X5 in use: " + isX5);
            }
        });
        // host is a field set up before the test method runs, so it is ready here although it is
        // declared further down.
        manager.addTCICEventListener(host);
        // The local broadcast onClassExited is a second way the host hears that the class closed,
        // besides the listener.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction());
            }
        }, new IntentFilter("onClassExited"));

        TCICClassConfig config = new TCICClassConfig();
        // The claims are encoded URL-safe without line breaks but with padding, unlike in
        // ClassroomFixture.
        String claims = "{\"school_id\":3923193,\"class_id\":318473,\"user_id\":\"student_1\",\"class_type\":1}";
        // Only the middle part of the sign comes from the claims; the first and last parts are
        // fixed text.
        config.setSign("eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".sig");
        Intent intent = new Intent(app, TCICClassActivity.class).putExtra("tcic_init_config", config);
        // setup takes the activity through create, start and resume, after which the classroom
        // webview and its loaded page can be read.
        ActivityController<TCICClassActivity> controller = Robolectric.buildActivity(TCICClassActivity.class, intent).setup();
        TCICClassActivity activity = controller.get();
        // Reads back the config the manager took from the intent extra, to show it arrived.
        TCICClassConfig loaded = manager.getConfig().getClassConfig();
        System.out.println("class opened: " + loaded + ", orientation " + activity.getRequestedOrientation());
        ShadowWebView page = shadowOf(manager.classroomContainer.webView);
        System.out.println("page: " + page.getLastLoadedUrl());

        JsBridgeInterface bridge = (JsBridgeInterface) page.getJavascriptInterface("TCICJSBridge");
        // Asks for the native params with onNative as callback; the reply shows up as the page's
        // last evaluated JavaScript.
        pageSends(bridge, "{\"head\":{\"module\":\"os\",\"method\":\"getNativeParams\"},\"callback\":\"onNative\"}");
        System.out.println("reply run in the page: " + page.getLastEvaluatedJavascript());
        // Registers onCustom, through which the host's custom message below reaches the page.
        pageSends(bridge, "{\"head\":{\"module\":\"custom\",\"method\":\"registerCustomRecvCb\"},\"params\":{\"callback\":\"onCustom\"}}");
        // The message reaches the page through the main looper, which is drained before the page's
        // script is read.
        manager.sendCustomMessage("hello from the host");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("host message run in the page: " + page.getLastEvaluatedJavascript());
        // A message from the page goes to the host listener's onRecvCustomMessage.
        pageSends(bridge, "{\"head\":{\"module\":\"custom\",\"method\":\"sendCustomMsg\"},\"params\":{\"data\":\"hello from the page\"}}");
        // Names the page functions that are run when a video view is added and when one is
        // removed.
        pageSends(bridge, "{\"head\":{\"module\":\"tcicui\",\"method\":\"registerRender\"},\"params\":{\"callback\":\"onVideoAdded\",\"removeCallback\":\"onVideoRemoved\"}}");
        // fillMode 1 for teacher_1 is what later shows up as the render view's scale type.
        pageSends(bridge, "{\"head\":{\"module\":\"trtc\",\"method\":\"setRemotePreviewParams\"},\"params\":{\"userId\":\"teacher_1\",\"viewType\":0,\"fillMode\":1}}");
        // The X5 core's part: the factory that the container registered makes the client of the
        // page's video element for the teacher, which gets a surface.
        VideoWidgetClient video = (VideoWidgetClient) ClassroomFixture.videoElement("teacher_1", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        // The surface and then the rect let the client set up its render view. After the main
        // looper runs, the page's last script shows the view was added.
        video.onSurfaceCreated(new Surface(new SurfaceTexture(1)));
        video.onRectChanged(new Rect(0, 0, 640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("video view added, run in the page: " + page.getLastEvaluatedJavascript());
        // TRTC's part: the teacher's camera frames, I420.
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
        frame.bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY;
        frame.width = 320;
        frame.height = 240;
        // I420 stores a full-size Y plane plus U and V planes at a quarter size each, so a frame
        // takes 320 × 240 × 3 / 2 = 115,200 bytes.
        frame.data = new byte[320 * 240 * 3 / 2];
        // Three frames are sent, and renderCount against frameCount shows how many of them were
        // drawn.
        for (int i = 0; i < 3; i++) {
            video.renderView.onVideoFrame("teacher_1", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, frame);
        }
        // Frames are drawn on the render view's own handler thread, so its looper is drained
        // before the counts are read.
        shadowOf(video.renderView.handlerThread.getLooper()).idle();
        System.out.println("frames drawn: " + video.renderView.renderCount + " of " + video.renderView.frameCount
                + ", scale type from the page's fill mode: " + video.renderView.scaleType);
        // Destroying the element removes its video view, and the page's last script shows the
        // removal.
        video.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("video view removed, run in the page: " + page.getLastEvaluatedJavascript());
        // closeWebView ends the class, so the activity is finishing, and the host's exit messages
        // print on the way.
        pageSends(bridge, "{\"head\":{\"module\":\"os\",\"method\":\"closeWebView\"}}");
        System.out.println("class screen finishing: " + activity.isFinishing());
    }

    private final TCICEventListener host = new TCICEventListener() {
        @Override
        public void onClassExited() {
            System.out.println("host: class exited");
        }

        @Override
        public void onRecvCustomMessage(String message) {
            System.out.println("host received: " + message);
        }
    };

    /**
     * Without draining both loopers here, the next step would read the webview before this
     * message's work had run.
     */
    private static void pageSends(JsBridgeInterface bridge, String message) {
        bridge.sendChannel(message);
        shadowOf(TCICManager.getInstance().workerHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
