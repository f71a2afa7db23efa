// Stand-in for the Flutter engine's DartExecutor. No Dart runs here: calls toward Dart go to the
// one DartSide that the example or a test sets, and callFromDart plays Dart calling a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What receives the calls that the Android side sends toward Dart. */
    public interface DartSide {
        void receive(String channel, String method, Object arguments);
    }

    public static DartSide dartSide;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    /**
     * Runs nothing here; Flutter's DartExecutor starts the Dart entrypoint.
     */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        if (dartSide != null) {
            dartSide.receive(channel, method, arguments);
        }
    }

    /** Hands a call from Dart to the handler set on the channel; without one, notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
