// Stand-in for the Flutter engine's BinaryMessenger (io.flutter is not served by any registry here):
// it only routes method calls between the Android side and the Dart side of this process.
package io.flutter.plugin.common;

/**
 * Flutter's version exchanges ByteBuffers through send and setMessageHandler instead.
 */
public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler that receives Dart's calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the Android side toward Dart. */
    void invokeMethod(String channel, String method, Object arguments);
}
