/*
 * Bridges a Flutter host's method channel to the applet SDK's API registry. Each call is wrapped
 * in an Event whose callback answers the Flutter result. An API found by name is invoked with the
 * call's arguments as JSON, and a missing one answers not implemented. The plugin attaches to the
 * engine for the channels and to the activity for results and for starting activities, so
 * activity-dependent calls work only while an activity is attached.
 */
package com.syvonix.mop;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

import org.json.JSONObject;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plugin class the Flutter host registers: each method call becomes an {@link Event} handed to
 * the API registered for its name; events go to Dart through {@link MopEventStream}, and activity
 * results through {@link MopPluginDelegate}.
 */
public class MopPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private final MopPluginDelegate delegate = new MopPluginDelegate();
    private MethodChannel channel;
    private EventChannel eventChannel;
    private ActivityPluginBinding activityBinding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The channel names must match the ones the Dart side opens.
        channel = new MethodChannel(binding.getBinaryMessenger(), "mop");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "mop_event");
        // Events are streamed by the service's shared stream handler, not by one owned by this
        // plugin.
        eventChannel.setStreamHandler(MopPluginService.getInstance().getMopEventStream());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing both handlers stops calls from reaching the plugin after it is detached.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addActivityResultListener(delegate);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach and reattach, so the listener moves
        // to the new binding.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding.removeActivityResultListener(delegate);
        activityBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        // The ResultCallback carries the method name so that errors can be tagged with it.
        final Event event = new Event(call.method, new ResultCallback(call.method, result));
        IApi api = MopPluginService.getInstance().getApisManager().getApiInstance(event);
        if (api == null) {
            result.notImplemented();
            return;
        }
        // The delegate gets the event before invoke, so it is already there if the API starts an
        // activity for result during the call.
        delegate.setEvent(event);
        // Anything other than a map, including null or a list, becomes an empty object;
        // {"path":"/a"} becomes that JSON object.
        JSONObject params = call.arguments instanceof Map
                ? new JSONObject((Map<?, ?>) call.arguments) : new JSONObject();
        api.invoke(call.method, params, event.getCallback());
    }

    /** Answers the Flutter call once; activities are started for result from the host Activity. */
    private class ResultCallback implements ICallback {
        private final String method;
        private final MethodChannel.Result result;

        ResultCallback(String method, MethodChannel.Result result) {
            this.method = method;
            this.result = result;
        }

        @Override
        public void onSuccess(JSONObject obj) {
            // A null object is sent as null; otherwise Dart receives the JSON as a string, not as
            // a map.
            result.success(obj == null ? null : obj.toString());
        }

        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject obj) {
            // The error code is the method name followed by ":fail", so a failing call "x" reports
            // "x:fail".
            result.error(method + ":fail", obj == null ? null : obj.toString(), null);
        }

        @Override
        public void onCancel() {
            onCancel(null);
        }

        @Override
        public void onCancel(JSONObject obj) {
            result.error(method + ":cancel", obj == null ? null : obj.toString(), null);
        }

        @Override
        public com.syvonix.lib.applet.model.Event getEvent() {
            return null;
        }

        @Override
        public void startActivity(Intent intent) {
            activity().startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity().startActivityForResult(intent, requestCode);
        }

        private Activity activity() {
            // Uses whichever activity is bound at the moment of the call, so it needs an attached
            // activity.
            return activityBinding.getActivity();
        }
    }
}
