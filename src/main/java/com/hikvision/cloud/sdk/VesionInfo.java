/*
 * Returns the SDK version string kept in a constant.
 */
package com.hikvision.cloud.sdk;

/**
 * SDK版本信息
 */
public class VesionInfo
{

    private static final String VERSION = "1.0.0";

    public static String getVersion()
    {
        return VERSION;
    }
}
