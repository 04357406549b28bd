/*
 * Logs under a single tag. Error lines are always written, while debug lines appear only after
 * setDebugMode(true), which is off by default.
 */
package com.hikvision.cloud.sdk.util;

import android.util.Log;

/**
 * 日志工具，deBug 日志只在调试模式下输出
 */
public class LogUtils
{

    private static final String TAG = "CloudOpenSDK";
    private static boolean isDebug = false;

    public static void setDebugMode(boolean debug)
    {
        isDebug = debug;
    }

    public static void deBug(String msg)
    {
        if (isDebug)
        {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg)
    {
        // String.valueOf turns a null message into the text "null" instead of passing null to
        // Log.e.
        Log.e(TAG, String.valueOf(msg));
    }
}
