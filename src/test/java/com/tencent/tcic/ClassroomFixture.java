/*
 * Gathers the steps classroom tests share. open sets up the SDK and starts the class activity,
 * config builds a config whose sign carries readable claims, page reaches the classroom webview,
 * send plays a page message through the JS bridge, and videoElement makes a video element's
 * client. open must run first, since the others read TCICManager's classroom container, which the
 * opened activity provides.
 */
package com.tencent.tcic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient;
import com.tencent.tcic.pages.TCICClassActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the SDK set up as the host does, a class opened, and the page's side. */
final class ClassroomFixture {
    /**
     * The middle part of the sign that config builds; it must stay valid JSON.
     */
    static final String CLAIMS = "{\"school_id\":7,\"class_id\":318473,\"user_id\":\"u1\",\"cid\":\"c9\",\"class_type\":1}";

    static ActivityController<TCICClassActivity> open(boolean granted, TCICClassConfig config) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TCICInitProvider.class, "com.syvonix.lib.applet.tcicinitprovider");
        TCICManager.getInstance().init(app);
        // TCICManager is one shared instance, so reset clears what an earlier test left in it.
        TCICManager.getInstance().reset();
        // Without the grant, camera and microphone stay denied, so a test can open the class
        // without them.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        Intent intent = new Intent(app, TCICClassActivity.class);
        // A null config leaves the extra out, so a test can open the class with no config at all.
        if (config != null) {
            intent.putExtra("tcic_init_config", config);
        }
        return Robolectric.buildActivity(TCICClassActivity.class, intent).setup();
    }

    static TCICClassConfig config() {
        TCICClassConfig config = new TCICClassConfig();
        // The sign has three dot-separated parts, and only the middle one is built from the
        // claims. It is encoded as URL-safe Base64 without padding or line breaks, while h and s
        // are fixed text.
        config.setSign("h." + Base64.encodeToString(CLAIMS.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s");
        return config;
    }

    static ShadowWebView page() {
        return shadowOf(TCICManager.getInstance().classroomContainer.webView);
    }

    /** The page sends a message through the bridge the container joined to it. */
    static void send(String module, String method, String params, String callback) {
        // Builds the JSON by plain concatenation, so params must already be JSON, and module,
        // method and callback must need no escaping. A null params or callback leaves that key
        // out.
        String message = "{\"head\":{\"module\":\"" + module + "\",\"method\":\"" + method + "\"}"
                + (params == null ? "" : ",\"params\":" + params) + (callback == null ? "" : ",\"callback\":\"" + callback + "\"") + "}";
        ((JsBridgeInterface) page().getJavascriptInterface("TCICJSBridge")).sendChannel(message);
        // The worker looper is drained first and the main looper after it, so work the bridge
        // hands to the worker and the replies it then posts have both run before the test reads
        // anything.
        shadowOf(TCICManager.getInstance().workerHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The X5 core's part for a page's video element: the factory registered for its tag makes its client. */
    static IEmbeddedWidgetClient videoElement(String userId, int viewType) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("userid", userId);
        attributes.put("viewtype", String.valueOf(viewType));
        // Takes the factory registered for the tcic-video tag and asks it for a client, passing
        // the attributes the element would carry and an empty widget.
        return TCICManager.getInstance().classroomContainer.webView.embeddedWidgetFactories.get("tcic-video")
                .createWidgetClient("TCIC-VIDEO", attributes, new IEmbeddedWidget() {
                });
    }
}
