/*
 * Receives push SDK callbacks and logs each one; only notification clicks and pass-through text
 * messages do more. A click's custom content is parsed from JSON into a notification parameter
 * object, and its model type is forwarded as an integer to the Flutter side under the method name
 * user_click_push_message. A text message is handed to the shared notification controller
 * singleton, which decides how to surface it. The tag, register, unregister and showed callbacks
 * only log their arguments.
 */
package com.ixlerix.receiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.example.agent_flutter_app.FlutterPluginJumpToAct;
import com.example.agent_flutter_app.GlobalFunction;
import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.ixlerix.ABXGNotificationCtrl;
import com.ixlerix.vo.EBOXGNotificationParameter;

import java.util.HashMap;
import java.util.Map;

public class ABXGPushReceiver extends XGPushBaseReceiver
{

    @Override
    public void onDeleteTagResult(Context context, int i, String s)
    {
        Log.i("agent_flutter_app", "XGReceiver->onDeleteTagResult:" + i + "," + s);
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult)
    {
        Log.i("agent_flutter_app", "XGReceiver->onNotifactionClickedResult:" + xgPushClickedResult);
        String customContent = xgPushClickedResult.getCustomContent();
        // Null or empty custom content means the click carries no payload, so nothing is sent to
        // Flutter.
        if (!TextUtils.isEmpty(customContent))
        {
            Gson gson = new Gson();
            EBOXGNotificationParameter vo;

            // Any parse failure, such as malformed JSON, is logged and ends the callback without
            // notifying Flutter.
            try
            {
                vo = gson.fromJson(customContent, EBOXGNotificationParameter.class);
            }
            catch (Exception e)
            {
                Log.i("agent_flutter_app", "服务器推送数据异常，无法转换json");
                return;
            }

            // Gson returns null for the JSON literal null, so this check prevents a
            // NullPointerException on getModelType.
            if (vo != null)
            {
                Map<String, Object> argMap = new HashMap<>();
                // model_type must be a numeric string; a click without one is logged and dropped
                // like malformed JSON.
                try
                {
                    // For example, a model type of "12" is stored as the Integer 12 under
                    // model_type, so Flutter receives a number rather than a string.
                    argMap.put("model_type", Integer.parseInt(vo.getModelType()));
                }
                catch (NumberFormatException e)
                {
                    Log.i("agent_flutter_app", "服务器推送数据异常，model_type不是数字");
                    return;
                }
                // Only model_type is forwarded; no other field of the parameter object reaches
                // Flutter.
                FlutterPluginJumpToAct.invokeMethod("user_click_push_message", argMap);
            }
        }

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage)
    {
        Log.i("agent_flutter_app", "XGReceiver->onTextMessage:" + xgPushTextMessage);
        GlobalFunction.isRunningForeground(context);

        // The controller singleton handles display of the message; this receiver keeps no state of
        // its own between callbacks.
        ABXGNotificationCtrl.getInstance().addXGNotification(context, xgPushTextMessage);

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult)
    {
        Log.i("agent_flutter_app", "XGReceiver->onNotifactionShowedResult:" + xgPushShowedResult);


    }

    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult)
    {
        Log.i("agent_flutter_app", "XGReceiver->onRegisterResult:" + i + "," + xgPushRegisterResult);

    }

    @Override
    public void onSetTagResult(Context context, int i, String s)
    {
        Log.i("agent_flutter_app", "XGReceiver->onSetTagResult:" + i + "," + s);
    }

    @Override
    public void onUnregisterResult(Context context, int i)
    {

        Log.i("agent_flutter_app", "XGReceiver->onUnregisterResult:" + i);
    }
}
