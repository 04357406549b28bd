// Stand-in for the push SDK's settings (push service not available here): the token of this install.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
    static boolean debug;

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("tpush_standin", Context.MODE_PRIVATE);
    }

    /** The token the last successful registration of this install got, "" before that. */
    public static String getToken(Context context) {
        return preferences(context).getString("token", "");
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    // The stand-in has no vendor channels: these settings are accepted and not used.
    public static void enableOtherPush(Context context, boolean enable) {
    }

    public static void setHuaweiDebug(boolean enable) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }
}
