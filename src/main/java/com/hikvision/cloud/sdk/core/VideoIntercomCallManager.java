/*
 * Queries a device's intercom call status and sends call signals over HTTP through HikHttp, with
 * the Authorization value passed in by the caller. Status comes in a blocking form and a callback
 * form that share callStatusRequest and parse; signals are sent with a callback only. Every
 * response, succeeded or failed, goes through parse, which needs a JSON object whose "code" is
 * 200, so server errors become exceptions carrying the server's "message". Failures on the
 * callback paths, parse errors included, go through CallBackUtils.
 */
package com.hikvision.cloud.sdk.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hikvision.cloud.sdk.cst.ApiCst;
import com.hikvision.cloud.sdk.http.FormBody;
import com.hikvision.cloud.sdk.http.HikHttp;
import com.hikvision.cloud.sdk.http.simple.SimpleCallback;
import com.hikvision.cloud.sdk.http.simple.SimpleResponse;
import com.hikvision.cloud.sdk.util.CallBackUtils;

/**
 * 可视对讲：查询设备呼叫状态（idle、ring、onCall），发送呼叫信令（answer、hangUp、reject）
 */
public class VideoIntercomCallManager
{

    /**
     * 获取设备呼叫状态，同步方法，不要在主线程调用
     */
    public static String getVideoIntercomCallStatus(String authorization, String deviceSerial) throws Exception
    {
        // Blocking: perform() without a callback waits for the response, and network, parse or
        // missing-field errors are thrown to the caller.
        return getCallStatus(parse(callStatusRequest(authorization, deviceSerial).perform()));
    }

    /**
     * 获取设备呼叫状态，异步方法，在主线程回调
     */
    public static void getVideoIntercomCallStatus(String authorization, String deviceSerial,
                                                  final OnCommonCallBackV2<String> callBack)
    {
        // Parsing inside onResponse turns a response with a non-200 code into a failure.
        callStatusRequest(authorization, deviceSerial).perform(new SimpleCallback<String>()
        {
            @Override
            public void onResponse(SimpleResponse<String, String> response)
            {
                String status;
                try
                {
                    // A body {"code":200,"data":{"callStatus":"ring"}} gives "ring";
                    // {"code":401,"message":"x"} throws with message "x".
                    status = getCallStatus(parse(response));
                }
                catch (Exception e)
                {
                    // Calling onException directly sends parse errors down the same path as
                    // network errors; the return keeps onSuccess from firing too.
                    onException(e);
                    return;
                }
                // With a null callBack the status is dropped.
                if (callBack != null)
                {
                    callBack.onSuccess(status);
                }
            }

            @Override
            public void onException(Exception e)
            {
                CallBackUtils.onHandleCommonBackFailed(e, callBack);
            }
        });
    }

    /**
     * 发送呼叫信令，在主线程回调
     *
     * @param cmdType 信令：answer、hangUp、reject
     */
    public static void sendVideoIntercomCallSignal(String authorization, TalkCallInfo talkCallInfo, String cmdType,
                                                   final OnCommonCallBack callBack)
    {
        // A null talkCallInfo throws NullPointerException here, before any request is made.
        FormBody body = FormBody.newBuilder()
                .param("deviceSerial", talkCallInfo.getDeviceSerial())
                .param("cmdType", cmdType)
                .param("periodNumber", talkCallInfo.getPeriodNumber())
                .param("buildingNumber", talkCallInfo.getBuildingNumber())
                .param("unitNumber", talkCallInfo.getUnitNumber())
                .param("floorNumber", talkCallInfo.getFloorNumber())
                .param("roomNum", talkCallInfo.getRoomNum())
                .param("devIndex", talkCallInfo.getDevIndex())
                .param("unitType", talkCallInfo.getUnitType())
                .build();
        HikHttp.post(ApiCst.VIDEO_INTERCOM_CALL_SIGNAL).addHeader("Authorization", authorization).body(body)
                .perform(new SimpleCallback<String>()
                {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response)
                    {
                        try
                        {
                            // The parsed JSON is not needed; only the code check matters.
                            parse(response);
                        }
                        catch (Exception e)
                        {
                            onException(e);
                            return;
                        }
                        // Success is reported only after the code check passed.
                        CallBackUtils.onHandleCommonBackSuccess(callBack);
                    }

                    @Override
                    public void onException(Exception e)
                    {
                        CallBackUtils.onHandleCommonBackFailed(e, callBack);
                    }
                });
    }

    private static HikHttp callStatusRequest(String authorization, String deviceSerial)
    {
        // The serial goes into the query string as given.
        return HikHttp.get(ApiCst.VIDEO_INTERCOM_CALL_STATUS + "?deviceSerial=" + deviceSerial)
                .addHeader("Authorization", authorization);
    }

    /**
     * 解析返回：{"code":200,"message":"...","data":{...}}，code不为200时抛出带服务器消息的异常
     */
    private static JsonObject parse(SimpleResponse<String, String> response) throws Exception
    {
        // A failed response's body is parsed too, since the server's error JSON carries the
        // message.
        String body = response.isSucceed() ? response.succeed() : response.failed();
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // A body that is not a JSON object, or lacks "code", throws here rather than returning.
        if (json.get("code").getAsInt() != 200)
        {
            throw new Exception(json.get("message").getAsString());
        }
        return json;
    }

    private static String getCallStatus(JsonObject json)
    {
        // Throws if "data" or "callStatus" is missing.
        return json.getAsJsonObject("data").get("callStatus").getAsString();
    }
}
