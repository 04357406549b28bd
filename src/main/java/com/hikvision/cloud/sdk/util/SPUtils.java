/*
 * Stores values as strings in one private SharedPreferences file: put converts any value with
 * String.valueOf, get reads a string back, and remove deletes a key.
 */
package com.hikvision.cloud.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具，值按字符串保存
 */
public class SPUtils
{

    private static final String FILE_NAME = "cloud_sdk_sp";

    private static SharedPreferences getSp(Context context)
    {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value)
    {
        // apply writes to disk in the background but updates the in-memory copy at once, so a
        // following get sees the value. A null value is stored as the text "null".
        getSp(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static Object get(Context context, String key, Object defaultValue)
    {
        // The default must be a String or null, because any other type throws ClassCastException
        // at the cast. The result is the stored string or that default.
        return getSp(context).getString(key, (String) defaultValue);
    }

    public static void remove(Context context, String key)
    {
        getSp(context).edit().remove(key).apply();
    }
}
