// Stand-in for the Flutter embedding (not served): a named method channel on a BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /** Calls a method on the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        // Passed unencoded, and dropped while no Dart side is set; Flutter encodes it with the
        // channel's codec.
        messenger.send(name, method, arguments);
    }
}
