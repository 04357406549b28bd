/*
 * Registers the device with the XG push service and reports the resulting token to Flutter.
 * startXinGe configures logging and vendor push channels, then calls registerPush with a shared
 * callback. On failure the callback clears xgToken and calls startXinGe again, and the frequency
 * counter stops all calls from the fourth on. On the first success it posts message 256 to a
 * handler, which reads the token and sends it to FlutterPluginJumpToAct as xg_register_success.
 */
package com.ixlerix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.agent_flutter_app.FlutterPluginJumpToAct;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.Map;

public class ABXGPushCtrl {
    private static ABXGPushCtrl INSTANCE = null;
    public static String LOG_TAG = "eboxgpush";
    /**
     * Empty before registration, null after a failure, and the token once the handler has run.
     */
    public static String xgToken = "";

    private int frequency = 0;
    private Context context;

    private XGIOperateCallback xgioperatecallback = new XGIOperateCallback() {
        @Override
        public void onSuccess(Object data, int flag) {
            Log.i("agent_flutter_app", "注册成功，设备token为：" + data);

            // Only the first success posts a message; repeated success callbacks only log.
            if(isBindingSuccess) {
                return;
            }

            isBindingSuccess = true;

            handler.sendEmptyMessage(256);
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
            Log.i("agent_flutter_app", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            onRegisterFailed();

            // Retries always run with debug enabled.
            startXinGe(context, true);
        }
    };

    private Boolean isBindingSuccess = false;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 256) {
                xgToken = XGPushConfig.getToken(context);
                Log.i("agent_flutter_app", "onRegisterSuccess：" + xgToken);
                Map<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("xg_token", xgToken);
                FlutterPluginJumpToAct.invokeMethod("xg_register_success", arguments);

                if(handler != null) {
                    // Clearing and dropping the handler means the token reaches Flutter only once.
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            }
        }
    };

    public static ABXGPushCtrl getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ABXGPushCtrl();
        }

        return INSTANCE;
    }

    public void startXinGe(Context pContext, Boolean isDebug) {
        frequency++;

        // The counter is incremented before the check, so calls one to three register and any
        // later call returns at once.
        if (frequency >= 4) {
            return;
        }

        if (!isDebug) {
            // Passing false sets the shared LOG_TAG to null for the rest of the process.
            LOG_TAG = null;
        }

        // The handler and the failure retry read this stored context.
        this.context = pContext;

        /* 开启日志 */
        XGPushConfig.enableDebug(pContext.getApplicationContext(), isDebug);

        //指定开启厂商推送
        XGPushConfig.enableOtherPush(pContext.getApplicationContext(), true);

        //调试厂商推送
        XGPushConfig.setHuaweiDebug(isDebug);

        XGPushConfig.setMiPushAppId(pContext.getApplicationContext(), "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(pContext.getApplicationContext(), "YOUR_MIPUSH_APP_KEY");


        //单纯服务端信鸽推送
        XGPushManager.registerPush(pContext.getApplicationContext(), xgioperatecallback);

        Log.i("agent_flutter_app", "绑定>>>>>>>>>>>>>>XGPushManager");
    }

    private void onRegisterFailed() {
        xgToken = null;
    }

    public void onUnlinkSuccess() {

    }
}
