// Stand-in for the Flutter embedding (not served): carries method calls, replies and events
// between plugin code and a caller in the same JVM that plays the Dart side. No codec is applied.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface exchanging encoded ByteBuffers; this class instead
 * passes method names and argument objects unencoded.
 */
public class BinaryMessenger {

    /** The Dart side: receives what the plugins invoke on their channels and emit on their streams. */
    public interface DartSide {
        void onMessage(String channel, String method, Object arguments);
    }

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart calls a method on a plugin's channel; with no handler the call is not implemented. */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart starts listening to an event channel: its events arrive as "success"/"error"/"endOfStream". */
    public void listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) {
            return;
        }
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "success", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                // Details are dropped here; Flutter's event sink would deliver code, message and
                // details to Dart.
                send(channel, "error", code + ": " + message);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", null);
            }
        });
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    void send(String channel, String method, Object arguments) {
        if (dartSide != null) {
            dartSide.onMessage(channel, method, arguments);
        }
    }
}
