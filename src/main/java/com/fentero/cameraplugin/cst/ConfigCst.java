/*
 * Holds shared static settings: client id and secret, a verification code, the device serial, and
 * a channel number defaulting to 1.
 */
package com.fentero.cameraplugin.cst;

/**
 * 类描述：配置常量类
 */
public class ConfigCst {
    public static String CLIENT_ID = "YOUR_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static String VERIFY_CODE = "YOUR_VERIFY_CODE";
    public static String DEVICE_SERIAL = "YOUR_DEVICE_SERIAL";
    public static int DEVICE_CHANNEL_NO = 1;
}
