// Stand-in for the Flutter embedding (not served): a named event stream on a BinaryMessenger.
package io.flutter.plugin.common;

public final class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Stored directly; Flutter registers a message handler decoding listen and cancel calls
     * instead.
     */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.streams.remove(name);
        } else {
            messenger.streams.put(name, handler);
        }
    }
}
