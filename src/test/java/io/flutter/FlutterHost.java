/*
 * Plays the engine side in plugin tests: it builds a Robolectric activity and a FlutterEngine,
 * attaches plugins to them and forwards channel calls through the engine's BinaryMessenger.
 * Whatever plugins send to Dart is kept as text in toDart, and call() turns the plugin's
 * MethodChannel.Result into a string.
 */
package io.flutter;

import android.app.Activity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Does the Flutter engine's part under Robolectric: attaches plugins, sends calls as Dart would. */
public class FlutterHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FlutterEngine engine = new FlutterEngine();
    public final BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
    public final ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
    /** What the plugins sent to Dart, as "channel method arguments". */
    public final List<String> toDart = new ArrayList<>();

    public FlutterHost() {
        messenger.setDartSide((channel, method, arguments) -> toDart.add(channel + " " + method + " " + arguments));
    }

    /**
     * Attaches to the engine first and then, if asked, to the activity binding; passing false
     * tests a plugin that has no activity.
     */
    public <P extends FlutterPlugin & ActivityAware> P attach(P plugin, boolean withActivity) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplication(), engine));
        if (withActivity) {
            plugin.onAttachedToActivity(activityBinding);
        }
        return plugin;
    }

    /** Sends a call; the reply as text ("notImplemented", "error:<code>", the value), or "no reply". */
    public String call(String channel, String method, Object arguments) {
        // Starts as "no reply" and is only overwritten if the plugin answers before invoke
        // returns, so a reply given later is not seen.
        final String[] reply = {"no reply"};
        messenger.invoke(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // String.valueOf turns a null result into the text null.
                reply[0] = String.valueOf(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error:" + code;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }
}
