// Stand-in for the Flutter embedding (not served): no Dart code runs; its messenger is the channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Unlike Flutter's DartExecutor, this class is not itself a BinaryMessenger.
 */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
