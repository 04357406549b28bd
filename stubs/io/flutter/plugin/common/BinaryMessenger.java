// Stand-in for Flutter's BinaryMessenger (Flutter is the host program): carries method calls between the app and Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Flutter's sends a ByteBuffer.
     */
    void send(String channel, MethodCall call);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
