// Stand-in for the push SDK's receiver base (push service not available here): broadcasts to callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    /** For ACTION_FEEDBACK: one of the FEEDBACK_* values. */
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    /** Result code of register, unregister and tag feedback (0 = success). */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TAG = "tag";

    public static final String FEEDBACK_CLICK = "click";
    public static final String FEEDBACK_SHOWED = "showed";
    public static final String FEEDBACK_REGISTER = "register";
    public static final String FEEDBACK_UNREGISTER = "unregister";
    public static final String FEEDBACK_SET_TAG = "set_tag";
    public static final String FEEDBACK_DELETE_TAG = "delete_tag";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);

        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, content, customContent));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            String type = intent.getStringExtra(EXTRA_FEEDBACK_TYPE);
            if (FEEDBACK_CLICK.equals(type)) {
                onNotifactionClickedResult(context, new XGPushClickedResult(title, content, customContent));
            } else if (FEEDBACK_SHOWED.equals(type)) {
                onNotifactionShowedResult(context, new XGPushShowedResult(title, content, customContent));
            } else if (FEEDBACK_REGISTER.equals(type)) {
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
            } else if (FEEDBACK_UNREGISTER.equals(type)) {
                onUnregisterResult(context, errorCode);
            } else if (FEEDBACK_SET_TAG.equals(type)) {
                onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
            } else if (FEEDBACK_DELETE_TAG.equals(type)) {
                onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult);
}
