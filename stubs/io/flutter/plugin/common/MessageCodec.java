// Stand-in for the Flutter embedding (not served): messages pass unencoded in the same JVM.
package io.flutter.plugin.common;

/**
 * Empty here; Flutter's codec declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
