/*
 * Reports whether the device has an active, connected network, asking the ConnectivityManager
 * system service.
 */
package com.hikvision.cloud.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具
 */
public class NetWorkUtils
{

    /**
     * 网络是否可用
     */
    public static boolean isNetAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable. So does a network that exists
        // but is not yet connected.
        return info != null && info.isConnected();
    }
}
