/*
 * Runs pan-tilt commands on one background thread through EZOpenSDK.controlPTZ and reports the
 * outcome on the main thread through CallBackUtils. Command and action are converted to the SDK's
 * enums by name. Calls run in the order they were submitted.
 */
package com.hikvision.cloud.sdk.core.ptz;

import android.os.Handler;
import android.os.Looper;

import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;
import com.hikvision.cloud.sdk.util.CallBackUtils;
import com.hikvision.cloud.sdk.util.LogUtils;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云台控制，在子线程调用EZ OPENSDK，结果在主线程回调
 */
public class PTZManager
{

    // 单线程按顺序执行，保证开始和停止的先后
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PTZManager");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    public static void controlPTZ(final String serialNumber, final int channel, final PTZCommand command,
                                  final PTZAction action, final int speed, final OnCommonCallBack callBack)
    {
        // Bound to the main looper, so results reach the main thread whichever thread calls this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try
            {
                // valueOf throws IllegalArgumentException if a name has no SDK counterpart; the
                // catch below turns that into a failure callback.
                boolean result = EZOpenSDK.getInstance().controlPTZ(serialNumber, channel,
                        EZConstants.EZPTZCommand.valueOf(command.name()),
                        EZConstants.EZPTZAction.valueOf(action.name()), speed);
                mainHandler.post(() -> {
                    // A false return is reported as CloudErrorCode.PTZ_CONTROL_ERROR.
                    if (result)
                    {
                        CallBackUtils.onHandleCommonBackSuccess(callBack);
                    }
                    else
                    {
                        CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.PTZ_CONTROL_ERROR, callBack);
                    }
                });
            }
            catch (Exception e)
            {
                // The exception is logged, then passed to the failure callback on the main thread.
                LogUtils.error(String.format("method:%s,\nerror:%s", "controlPTZ", e.getMessage()));
                mainHandler.post(() -> CallBackUtils.onHandleCommonBackFailed(e, callBack));
            }
        });
    }
}
