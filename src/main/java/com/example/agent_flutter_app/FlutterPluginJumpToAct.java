/*
 * Routes method calls from Dart over one named MethodChannel to native work, and lets native code
 * call Dart over that same channel. registerWith must run first: it creates the channel, keeps it
 * in a static field and installs a handler bound to the given Activity. "checkUpdate" hands the
 * download URL and compulsory flag to UpdateCheckerUtils and answers at once. "openCamera"
 * initializes CloudOpenSDK and answers only when the SDK callback fires. The static invokeMethod
 * reuses the channel from the latest registration.
 */
package com.example.agent_flutter_app;

import android.app.Activity;
import android.content.Intent;

import com.example.agent_flutter_app.dialog.LoadingDialog;
import com.example.agent_flutter_app.update.UpdateCheckerUtils;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.fentero.cameraplugin.ui.activity.CameraMainActivity;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.util.SPUtils;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter 与原生之间的方法通道：Dart 调用 checkUpdate、openCamera，原生通过 invokeMethod 通知 Dart
 */
public class FlutterPluginJumpToAct implements MethodChannel.MethodCallHandler {

    /**
     * Must equal the channel name used on the Dart side, or calls from Dart never reach this
     * handler.
     */
    public static final String CHANNEL = "com.example.agent_flutter_app/plugin";

    /**
     * Static so invokeMethod works without an instance; each registerWith call replaces it with a
     * channel on the newest messenger.
     */
    private static MethodChannel channel;

    private final Activity activity;

    private FlutterPluginJumpToAct(Activity activity) {
        this.activity = activity;
    }

    public static void registerWith(BinaryMessenger messenger, Activity activity) {
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(new FlutterPluginJumpToAct(activity));
    }

    /**
     * 调用 Dart 端方法，通道注册前不做任何事
     */
    public static void invokeMethod(String method, Map<String, Object> arguments) {
        if (channel != null) {
            channel.invokeMethod(method, arguments);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "checkUpdate":
                // Either argument is null if Dart leaves it out; both are passed on unchanged.
                String downloadUrl = call.argument("downloadUrl");
                Boolean isCompulsoryRenewal = call.argument("isCompulsoryRenewal");
                // The receiver is registered before doCheck is called.
                UpdateCheckerUtils.getInstance().registerDateTransReceiver(activity);
                UpdateCheckerUtils.getInstance().doCheck(downloadUrl, isCompulsoryRenewal);
                // Dart is answered immediately; the update work goes on after this returns.
                result.success(null);
                break;
            case "openCamera":
                openCamera(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 初始化摄像头SDK，成功后打开摄像头主界面
     */
    private void openCamera(final MethodChannel.Result result) {
        final LoadingDialog loadingDialog = new LoadingDialog.Builder(activity).create();
        loadingDialog.show();
        // 设备验证码保存在 SPUtils 中，以后启动时沿用同一个
        ConfigCst.VERIFY_CODE = (String) SPUtils.get(activity.getApplication(), "VERIFY_CODE", ConfigCst.VERIFY_CODE);
        // The Dart result is answered exactly once, from whichever callback fires, and the loading
        // dialog is dismissed on both paths. OnCommonCallBack calls back on the main thread, so
        // the dialog and startActivity are used from the UI thread.
        CloudOpenSDK.getInstance().init(activity.getApplication(), ConfigCst.CLIENT_ID, ConfigCst.CLIENT_SECRET, new OnCommonCallBack() {
            @Override
            public void onSuccess() {
                loadingDialog.dismiss();
                activity.startActivity(new Intent(activity, CameraMainActivity.class));
                result.success(null);
            }

            @Override
            public void onFailed(Exception e) {
                loadingDialog.dismiss();
                // The failure reaches Dart with error code "openCamera" and the exception message,
                // which may be null.
                result.error("openCamera", e.getMessage(), null);
            }
        });
    }
}
