/*
 * Static helpers that report success or failure to the SDK's callback interfaces and skip the call
 * when the callback is null. The failure overloads funnel down one path: an error code becomes its
 * number and message, which are logged at error level. The message is then wrapped in a
 * RuntimeException before it reaches onFailed.
 */
package com.hikvision.cloud.sdk.util;

import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.OnCommonCallBackV2;
import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;

/**
 * 回调工具，回调为null时不回调
 */
public class CallBackUtils
{

    public static void onHandleCommonBackFailed(CloudErrorCode errorCode, OnCommonCallBack callBack)
    {
        onHandleCommonBackFailed(errorCode.getCode(), errorCode.getMsg(), callBack);
    }

    public static void onHandleCommonBackFailed(int code, String msg, OnCommonCallBack callBack)
    {
        // Logged even when callBack is null, so a failure without a listener still shows up. For
        // example, AUTHORIZATION_ERROR logs code:10004 with its message.
        LogUtils.error(String.format("code:%d,msg:%s", code, msg));
        // Only the message reaches the callback. The numeric code is not carried in the exception.
        onHandleCommonBackFailed(new RuntimeException(msg), callBack);
    }

    public static void onHandleCommonBackFailed(Exception e, OnCommonCallBack callBack)
    {
        if (callBack != null)
        {
            callBack.onFailed(e);
        }
    }

    /**
     * Same null check for the generic callback type. This path does not log.
     */
    public static void onHandleCommonBackFailed(Exception e, OnCommonCallBackV2<?> callBack)
    {
        if (callBack != null)
        {
            callBack.onFailed(e);
        }
    }

    public static void onHandleCommonBackSuccess(OnCommonCallBack callBack)
    {
        if (callBack != null)
        {
            callBack.onSuccess();
        }
    }
}
