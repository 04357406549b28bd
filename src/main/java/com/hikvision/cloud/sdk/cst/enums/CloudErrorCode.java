/*
 * Pairs each SDK failure kind with a numeric code and a Chinese message. CallBackUtils logs both
 * values and passes the message on to a failure callback.
 */
package com.hikvision.cloud.sdk.cst.enums;

/**
 * SDK错误码
 */
public enum CloudErrorCode
{

    SDK_INIT_ERROR(10001, "SDK初始化失败"),
    SERVER_RETURN_DATA_ERROR(10002, "服务器返回数据异常"),
    OPERATION_TIME_OUT(10003, "操作超时"),
    AUTHORIZATION_ERROR(10004, "鉴权失败"),
    SERVER_REQUEST_ERROR(10005, "服务器请求失败"),
    PTZ_CONTROL_ERROR(10006, "云台控制失败");

    /**
     * Codes run from 10001 to 10006 in declaration order, and each is unique.
     */
    private final int code;
    private final String msg;

    CloudErrorCode(int code, String msg)
    {
        this.code = code;
        this.msg = msg;
    }

    public int getCode()
    {
        return code;
    }

    public String getMsg()
    {
        return msg;
    }
}
