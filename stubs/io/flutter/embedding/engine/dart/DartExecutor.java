// Stand-in for Flutter's DartExecutor (Flutter is the host program): plays the Dart side of the app's
// channels. Each call the app sends is logged with tag "flutter"; invokeFromDart plays Dart calling a
// channel method and logs its answer.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "flutter";
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call) {
        // This only logs, whereas Flutter's DartExecutor passes the message to Dart.
        Log.i(TAG, "invokeMethod " + call.method + " " + call.arguments);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void invokeFromDart(String channel, final String method, Object arguments) {
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                Log.i(TAG, "result " + method + " success " + value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.i(TAG, "result " + method + " error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                Log.i(TAG, "result " + method + " notImplemented");
            }
        };
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
