// Stand-in for the push SDK's registration (push service not available here).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    public static final int ERROR_NETWORK = 10004;

    /**
     * Answers on the main thread, as the service would once it replied: the token of this install
     * (made on its first registration and kept), or a failure while there is no network.
     */
    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = manager.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    callback.onFail(null, ERROR_NETWORK, "network unavailable");
                    return;
                }
                SharedPreferences preferences = XGPushConfig.preferences(app);
                String token = preferences.getString("token", "");
                if (token.isEmpty()) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString("token", token).apply();
                }
                if (XGPushConfig.debug) {
                    Log.d("XGPushManager", "registered " + app.getPackageName() + " token " + token);
                }
                callback.onSuccess(token, 0);
            }
        });
    }
}
