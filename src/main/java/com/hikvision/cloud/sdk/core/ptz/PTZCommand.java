/*
 * Pan-tilt directions; PTZManager maps each name to the EZConstants.EZPTZCommand value of the same
 * name.
 */
package com.hikvision.cloud.sdk.core.ptz;

/**
 * 云台控制方向
 */
public enum PTZCommand
{
    UP, DOWN, LEFT, RIGHT
}
