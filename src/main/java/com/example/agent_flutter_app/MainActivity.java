/*
 * Hosts the Flutter UI, registers the native method channel on its engine, and passes taps on this
 * app's notifications to ABXGNotificationCtrl, both when they launch the activity and when they
 * reach it while it is running.
 */
package com.example.agent_flutter_app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixlerix.ABXGNotificationCtrl;
import com.ixlerix.ABXGPushCtrl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Registered here so the channel exists on the engine's messenger before Dart code can
        // call it.
        FlutterPluginJumpToAct.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ABXGPushCtrl.getInstance().startXinGe(this, false);
        // Handles a notification tap that launched the activity.
        onNotificationClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent, not the one that first created
        // the activity.
        setIntent(intent);
        onNotificationClick(intent);
    }

    /**
     * 由本应用通知栏消息打开时（见 ABXGNotificationCtrl.makeBuilder），把通知参数交给通知控制类
     */
    private void onNotificationClick(Intent intent) {
        // Needs both the "afbNotification" extra equal to "click" and a data Uri; any other intent
        // is ignored.
        if ("click".equals(intent.getStringExtra("afbNotification")) && intent.getData() != null) {
            ABXGNotificationCtrl.getInstance().onNotificationClick(intent.getData());
        }
    }
}
