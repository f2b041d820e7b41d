package com.syvonix.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.mop.service.MopPluginService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MopPluginTest {
    private final List<Object> dart = new ArrayList<>();
    private final List<Object> replies = new ArrayList<>();
    private BinaryMessenger messenger;
    private ActivityPluginBinding activityBinding;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine();
        messenger = engine.getDartExecutor().getBinaryMessenger();
        messenger.setDartSide((channel, method, arguments) -> dart.add(arguments));
        MopPlugin plugin = new MopPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity, engine));
        activityBinding = new ActivityPluginBinding(activity);
        plugin.onAttachedToActivity(activityBinding);
    }

    @Test
    public void eventsReachOnlyAListeningDartSide() {
        MopEventStream stream = MopPluginService.getInstance().getMopEventStream();
        stream.send("applet", "dropped", 1);
        messenger.listen("mop_event", null);
        stream.send("applet", "onClose", "appId");
        messenger.cancel("mop_event", null);
        stream.send("applet", "dropped", 2);

        assertEquals(1, dart.size());
        Map<?, ?> event = (Map<?, ?>) dart.get(0);
        assertEquals("applet", event.get("channel"));
        assertEquals("onClose", event.get("event"));
        assertEquals("appId", event.get("body"));
    }

    @Test
    public void activityResultsReachTheCurrentEventsApi() throws Exception {
        PickApi api = new PickApi();
        MopPluginService.getInstance().getApisManager().addApi(api);
        messenger.invoke("mop", "pick", Collections.singletonMap("count", 1), new Reply());
        assertEquals(1, api.params.getInt("count"));

        Intent data = new Intent().putExtra("path", "/a.png");
        assertTrue(activityBinding.onActivityResult(7, Activity.RESULT_OK, data));
        assertNull(api.data);
        activityBinding.onActivityResult(16777217, Activity.RESULT_OK, data);

        assertSame(data, api.data);
        assertSame(api.callback, api.resultCallback);
        assertEquals("[{\"path\":\"\\/a.png\"}]", replies.toString());
    }

    @Test
    public void aCallNoApiServesIsNotImplemented() {
        messenger.invoke("mop", "unknownApi", null, new Reply());
        assertEquals("[notImplemented]", replies.toString());
    }

    private class Reply implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            replies.add(code);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    }

    /** An API that picks a file through another Activity. */
    private static class PickApi implements IApi {
        JSONObject params;
        ICallback callback;
        ICallback resultCallback;
        Intent data;

        @Override
        public String[] apis() {
            return new String[]{"pick"};
        }

        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
            this.params = param;
            this.callback = callback;
            callback.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 16777217);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
            this.data = data;
            this.resultCallback = callback;
            try {
                callback.onSuccess(new JSONObject().put("path", data.getStringExtra("path")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
