/*
 * Start or stop of a pan-tilt move; PTZManager maps each name to the EZConstants.EZPTZAction value
 * of the same name.
 */
package com.hikvision.cloud.sdk.core.ptz;

/**
 * 云台控制动作：开始或停止
 */
public enum PTZAction
{
    START, STOP
}
