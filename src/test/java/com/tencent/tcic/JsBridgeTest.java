/*
 * Drives the classroom page's bridge under Robolectric: ClassroomFixture opens a
 * TCICClassActivity, and send() delivers module, command, params and callback messages as the page
 * would. Each test then reads either the last JavaScript the shadow WebView evaluated or what the
 * TCICEventListener recorded in host. Replies to the page arrive as callback(json) calls, and some
 * of them are posted to the manager's worker looper or the main looper, so tests idle those
 * loopers before reading. Each test calls open() first, because it both opens the activity and
 * registers listener on the shared TCICManager instance.
 */
package com.tencent.tcic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.pages.TCICClassActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The page's messages through JsBridgeInterface to the routers, and the host's events. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Records host events in the order they arrive; tests compare it with List.of(...), so an
     * extra or repeated event fails the assertion.
     */
    private final List<String> host = new ArrayList<>();
    private final TCICEventListener listener = new TCICEventListener() {
        @Override
        public void onClassExited() {
            host.add("exited");
        }

        @Override
        public void onRecvCustomMessage(String message) {
            host.add(message);
        }
    };

    /**
     * Opens with the true flag, which in TCICClassActivityTest skips the permission prompt, and
     * with the fixture's config, then registers listener on the manager.
     */
    private TCICClassActivity open() {
        TCICClassActivity activity = ClassroomFixture.open(true, ClassroomFixture.config()).get();
        TCICManager.getInstance().addTCICEventListener(listener);
        return activity;
    }

    @Test
    public void osCommandsReplyThroughTheCallback() throws Exception {
        TCICClassActivity activity = open();
        ShadowWebView page = ClassroomFixture.page();
        ClassroomFixture.send("os", "getNativeParams", null, "onNative");
        String reply = page.getLastEvaluatedJavascript();
        // The reply is wrapped as onNative(<json>); the prefix onNative( is 9 characters, which is
        // why the JSON is cut from index 9 up to the closing bracket.
        assertTrue(reply, reply.startsWith("onNative(") && reply.endsWith(")"));
        JSONObject json = new JSONObject(reply.substring(9, reply.length() - 1));
        assertEquals(0, json.getInt("code"));
        assertEquals("11.3.0.13176", json.getJSONObject("data").getString("trtcSdkVersion"));

        // Type 4 results in SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and the reply is an empty
        // success envelope: code 0, empty msg and empty data.
        ClassroomFixture.send("os", "rotateDevice", "{\"type\":4}", "onRotate");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("onRotate({\"code\":0,\"msg\":\"\",\"data\":{}})", page.getLastEvaluatedJavascript());

        // A null callback still runs the command; the app's details settings screen is started
        // even though nothing is evaluated in the page.
        ClassroomFixture.send("os", "openSystemSetting", null, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // sdkAppId is taken from these params, while roomId and userId in Logger.config come from
        // the class config the fixture opened with.
        ClassroomFixture.send("os", "onGetClassInfo", "{\"sdkAppId\":1400,\"webSdkVersion\":\"1.9\"}", null);
        assertEquals(1400, Logger.config.sdkAppId);
        assertEquals(318473, Logger.config.roomId);
        assertEquals("u1", Logger.config.userId);
    }

    @Test
    public void unknownModulesCommandsAndBrokenMessagesGetNoReply() {
        open();
        // A known reply is captured first, so the final comparison shows that none of the later
        // messages evaluated anything in the page.
        ClassroomFixture.send("os", "getNativeParams", null, "first");
        String before = ClassroomFixture.page().getLastEvaluatedJavascript();
        ClassroomFixture.send("trtc", "startLocalPreview", "{}", "cb");
        ClassroomFixture.send("os", "noSuchCommand", null, "cb");
        ClassroomFixture.send("nosuchmodule", "x", null, "cb");
        ((JsBridgeInterface) ClassroomFixture.page().getJavascriptInterface("TCICJSBridge")).sendChannel("not json");
        // Both the worker looper and the main looper are drained, so any reply posted later would
        // already have landed before the comparison.
        shadowOf(TCICManager.getInstance().workerHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ClassroomFixture.page().getLastEvaluatedJavascript());
    }

    @Test
    public void customMessagesGoBothWays() {
        open();
        // No receive callback is registered yet, so there is nowhere to deliver this message and
        // nothing is evaluated.
        TCICManager.getInstance().sendCustomMessage("dropped before the page registers");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ClassroomFixture.page().getLastEvaluatedJavascript());

        ClassroomFixture.send("custom", "registerCustomRecvCb", "{\"callback\":\"onCustom\"}", null);
        TCICManager.getInstance().sendCustomMessage("say \"hi\"");
        shadowOf(Looper.getMainLooper()).idle();
        // The message is quoted as a JSON string, so its inner quotes arrive escaped inside the
        // onCustom(...) call.
        assertEquals("onCustom(\"say \\\"hi\\\"\")", ClassroomFixture.page().getLastEvaluatedJavascript());

        ClassroomFixture.send("custom", "sendCustomMsg", "{\"data\":\"from page\"}", null);
        assertEquals(List.of("from page"), host);
    }

    @Test
    public void pageMessagesReachOtherViewsAndClosingExitsTheClass() {
        TCICClassActivity activity = open();
        // registerMsgRecvFunc names the page function that receives messages; sendMsgToWebView
        // then hands it the whole object with webId and message, here in the same page.
        ClassroomFixture.send("os", "registerMsgRecvFunc", "{\"func\":\"onMsg\"}", null);
        ClassroomFixture.send("os", "sendMsgToWebView", "{\"webId\":\"w2\",\"message\":\"m\"}", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onMsg({\"webId\":\"w2\",\"message\":\"m\"})", ClassroomFixture.page().getLastEvaluatedJavascript());

        // closeWebView both reports the exit to listeners and finishes the activity.
        ClassroomFixture.send("os", "closeWebView", null, null);
        assertEquals(List.of("exited"), host);
        assertTrue(activity.isFinishing());
    }
}
