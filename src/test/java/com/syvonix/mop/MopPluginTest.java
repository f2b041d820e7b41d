/*
 * Checks both directions of the mop plugin through the test Flutter host. Events from
 * MopEventStream reach Dart only while the event channel is listened to. Method calls go to the
 * API registered for the method name, and so do the results of activities that API starts. PickApi
 * keeps every argument it is given so the test can compare them by identity.
 */
package com.syvonix.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.mop.service.MopPluginService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import io.flutter.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class MopPluginTest {
    private final FlutterHost host = new FlutterHost();

    @Test
    public void eventsReachOnlyAListeningDartSide() {
        host.attach(new MopPlugin(), true);
        MopEventStream stream = MopPluginService.getInstance().getMopEventStream();
        // Sent before anyone listens, so it is dropped.
        stream.send("applet", "dropped", 1);
        host.messenger.listen("mop_event", null);
        stream.send("applet", "onClose", "appId");
        host.messenger.cancel("mop_event", null);
        // Sent after cancel, so it is dropped too, and only onClose is found in toDart.
        stream.send("applet", "dropped", 2);

        // An event reaches Dart as one success carrying a map of channel, event and body.
        assertEquals("[mop_event success {channel=applet, event=onClose, body=appId}]", host.toDart.toString());
    }

    @Test
    public void activityResultsReachTheCurrentEventsApi() throws Exception {
        host.attach(new MopPlugin(), true);
        PickApi api = new PickApi();
        MopPluginService.getInstance().getApisManager().addApi(api);
        // PickApi starts an activity instead of replying, so the call has no reply yet. Its
        // arguments arrive as a JSON object.
        assertEquals("no reply", host.call("mop", "pick", Collections.singletonMap("count", 1)));
        assertEquals(1, api.params.getInt("count"));

        Intent data = new Intent().putExtra("path", "/a.png");
        // A result with request code 7, which PickApi did not use, is not handled:
        // onActivityResult gives false and PickApi is not called.
        assertFalse(host.activityBinding.onActivityResult(7, Activity.RESULT_OK, data));
        assertNull(api.data);
        // The request code PickApi used brings its onActivityResult the same Intent and the very
        // callback that invoke received.
        host.activityBinding.onActivityResult(16777217, Activity.RESULT_OK, data);

        assertSame(data, api.data);
        assertSame(api.callback, api.resultCallback);
        // The reply has the slash in the path escaped as \/ by the JSON encoder.
        assertEquals("{\"path\":\"\\/a.png\"}", api.reply);
    }

    @Test
    public void aCallNoApiServesIsNotImplemented() {
        host.attach(new MopPlugin(), true);
        // A method that no registered API lists gets notImplemented.
        assertEquals("notImplemented", host.call("mop", "unknownApi", null));
    }

    /** An API that picks a file through another Activity. */
    private static class PickApi implements IApi {
        JSONObject params;
        ICallback callback;
        ICallback resultCallback;
        Intent data;
        String reply;

        @Override
        public String[] apis() {
            // The method names this API serves, so a call of mop.pick is routed here.
            return new String[]{"pick"};
        }

        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
            this.params = param;
            this.callback = callback;
            // Starts an activity through the callback instead of replying, which keeps the call
            // without a reply.
            callback.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 16777217);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
            this.data = data;
            this.resultCallback = callback;
            // Keeps the reply JSON for the test to compare; data must not be null here.
            reply = new JSONObject(Collections.singletonMap("path", data.getStringExtra("path"))).toString();
        }
    }
}
