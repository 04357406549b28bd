/*
 * Process-wide entry point that signs the app in and exposes camera features. init checks its
 * arguments, clears every cached token from memory and preferences, then sends a
 * client-credentials POST for an OAuth token. When that succeeds, it chains a GET for account
 * info, which yields the player access token and app key; these are saved and used to set up
 * EZOpenSDK. callBack hears of the first failure in that chain, or of success only after both
 * steps finish. The token getters fall back to preferences when the in-memory value is empty. The
 * PTZ, intercom and player methods pass on the "type token" header built from those values. init
 * must come first, because it alone sets the context that preferences and the network check use.
 */
package com.hikvision.cloud.sdk;

import android.app.Application;
import android.text.TextUtils;

import com.ezviz.stream.JsonUtils;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.OnCommonCallBackV2;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.core.VideoIntercomCallManager;
import com.hikvision.cloud.sdk.core.ptz.PTZAction;
import com.hikvision.cloud.sdk.core.ptz.PTZCommand;
import com.hikvision.cloud.sdk.core.ptz.PTZManager;
import com.hikvision.cloud.sdk.cst.ApiCst;
import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;
import com.hikvision.cloud.sdk.data.EZAccountInfoResponse;
import com.hikvision.cloud.sdk.data.OauthTokenResponse;
import com.hikvision.cloud.sdk.http.FormBody;
import com.hikvision.cloud.sdk.http.HikHttp;
import com.hikvision.cloud.sdk.http.simple.SimpleCallback;
import com.hikvision.cloud.sdk.http.simple.SimpleResponse;
import com.hikvision.cloud.sdk.util.CallBackUtils;
import com.hikvision.cloud.sdk.util.LogUtils;
import com.hikvision.cloud.sdk.util.NetWorkUtils;
import com.hikvision.cloud.sdk.util.SPUtils;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CloudOpenSDK
{

    // Preference keys for the four cached values. They are written after each successful fetch,
    // removed at the start of init, and read by the getters as a fallback.
    public static final String SP_SDK_OUATH_TOKEN_VAL = "_sdk_ouath_token_val";
    public static final String SP_SDK_OUATH_TOKEN_TYPE = "_sdk_ouath_token_type";

    public static final String SP_SDK_EZ_ACCESS_TOKEN = "_sdk_ez_access_token";
    public static final String SP_SDK_EZ_APP_KEY = "_sdk_ez_app_key";

    // Lazily created by getInstance; the credential and token fields below are static, so they are
    // shared however the instance is reached.
    private static CloudOpenSDK mInstance;
    private static String mClientId;
    private static String mClientSecret;
    // In-memory copies of the fetched tokens. They are nulled in init, filled by the two remote
    // calls, and refilled from preferences by the getters when empty.
    private static String mOauthToken;
    private static String mTokenType;
    private static String mAccessToken;
    private static String mAppKey;
    // Set only in init; it is used by preference access and the network check in every later call.
    private Application mApplicationContext;

    /**
     * 获取该类实例
     *
     * @return
     */
    public static CloudOpenSDK getInstance()
    {

        if (mInstance == null)
        {
            // The first null check skips the lock once the instance exists; the second, taken
            // inside the lock, stops two threads that both saw null from each building an
            // instance.
            synchronized (CloudOpenSDK.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CloudOpenSDK();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化Cloud SDK
     * @param applicationContext Application上下文
     * @param clientId ClientId
     * @param clientSecret ClientSecret
     * @return
     */
    public CloudOpenSDK init(Application applicationContext, String clientId, String clientSecret, OnCommonCallBack callBack)
    {

        // The context is checked before the credentials, so if both are null the context message
        // is the one thrown.
        if (applicationContext == null)
        {
            throw new NullPointerException("ApplicationContext上下文不能为空");
        }
        else if (clientId == null || clientSecret == null)
        {
            throw new NullPointerException("ClientId和clientSecret参数不能为空");
        }

        mApplicationContext = applicationContext;
        mClientId = clientId;
        mClientSecret = clientSecret;
        // Cached tokens are dropped before the new fetch, so the getters cannot hand out values
        // tied to earlier credentials while the request is in flight.
        SPUtils.remove(mApplicationContext, SP_SDK_OUATH_TOKEN_VAL);
        SPUtils.remove(mApplicationContext, SP_SDK_OUATH_TOKEN_TYPE);
        SPUtils.remove(mApplicationContext, SP_SDK_EZ_ACCESS_TOKEN);
        SPUtils.remove(mApplicationContext, SP_SDK_EZ_APP_KEY);
        mOauthToken = mTokenType = mAccessToken = mAppKey = null;

        LogUtils.deBug("开始初始化SDK");
        // The return value does not report success; the result of the token chain reaches only
        // callBack.
        getOuathTokenFromRemote(callBack);

        return this;
    }

    /**
     * 设置是否显示日志
     *
     * @param isdebug
     * @return
     */
    public CloudOpenSDK setLogDebugMode(boolean isdebug)
    {
        // One flag drives both this SDK's own logging and EZOpenSDK's log output.
        LogUtils.setDebugMode(isdebug);
        EZOpenSDK.showSDKLog(isdebug);
        return this;
    }

    /**
     * 获取EZ OPENSDK的实例对象
     *
     * @return
     */
    public static EZOpenSDK getEZOpenSDK()
    {
        return EZOpenSDK.getInstance();
    }

    /**
     * 获取EZ OPENSDK 的EZDeviceInfo对象
     *
     * @param deviceSerial 设备序列号
     * @return
     */
    public static EZDeviceInfo getEZDeviceInfo(String deviceSerial) throws BaseException
    {
        // EZOpenSDK is set up with the app key only inside getAccessTokenFromRemote, so device
        // lookups belong after init has reported success.
        return getEZOpenSDK().getDeviceInfo(deviceSerial);
    }

    /**
     * 刷新Token
     */
    public void refreshToken(OnCommonCallBack callBack)
    {

        // Reuses the credentials stored by the last init. Unlike init, it leaves the cached tokens
        // in place until new ones overwrite them.
        if (mClientId == null || mClientSecret == null)
        {
            throw new NullPointerException("ClientId和clientSecret参数不能为空");
        }
        getOuathTokenFromRemote(callBack);
    }

    /**
     * 获取鉴权token
     */
    private void getOuathTokenFromRemote(final OnCommonCallBack callBack)
    {

        // The offline short-circuit needs a callback to report to; with a null callBack the check
        // is skipped and the request is sent anyway.
        if (!NetWorkUtils.isNetAvailable(mApplicationContext) && callBack != null)
        {
            callBack.onFailed(new RuntimeException("网络不可得"));
            return;
        }

        // Standard OAuth client-credentials form: client id, client secret and
        // grant_type=client_credentials.
        FormBody body = FormBody.newBuilder().param("client_id", mClientId).param
                ("client_secret", mClientSecret).param("grant_type", "client_credentials").build();

        HikHttp.post(ApiCst.CLOUD_OAUTH_TOKEN).body(body).perform(new SimpleCallback<String>()
        {

            @Override
            public void onResponse(SimpleResponse<String, String> response)
            {

                // The processed response supplies the success flag, data string, HTTP code and
                // error code that drive the branches below.
                ProcessedResponse pResponse = onHandleResponse(response);
                // the response body carries the token, so only the status is logged
                LogUtils.deBug(String.format("methodName:%s,\napi:%s,\ncode:%d", "SDK.init",
                        ApiCst.CLOUD_OAUTH_TOKEN, pResponse.getHttpCode()));

                // Each failure branch reports exactly once and returns. The success branch reports
                // nothing here, because the second request gives the final answer.
                if (pResponse.isSuccess())
                {
                    // An empty body counts as a server data error, a parse exception as an init
                    // error, and a null parse result as a server data error again.
                    if (TextUtils.isEmpty(pResponse.getData()))
                    {
                        CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SERVER_RETURN_DATA_ERROR, callBack);
                        return;
                    }

                    OauthTokenResponse data = null;
                    try
                    {
                        data = JsonUtils.fromJson(pResponse.getData(), OauthTokenResponse.class);
                    }
                    catch (Exception e)
                    {
                        CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SDK_INIT_ERROR, callBack);
                        LogUtils.error(e.getMessage());
                        return;
                    }

                    if (data == null)
                    {
                        CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SERVER_RETURN_DATA_ERROR, callBack);
                        return;
                    }

                    // Both values must be stored before the next request, because
                    // getAccessTokenFromRemote builds its Authorization header from mTokenType and
                    // mOauthToken.
                    if (data.getAccess_token() != null && data.getToken_type() != null)
                    {
                        mOauthToken = data.getAccess_token();
                        mTokenType = data.getToken_type();
                        SPUtils.put(mApplicationContext, SP_SDK_OUATH_TOKEN_VAL, mOauthToken);
                        SPUtils.put(mApplicationContext, SP_SDK_OUATH_TOKEN_TYPE, mTokenType);

                        getAccessTokenFromRemote(callBack);
                    }
                    else
                    {

                        // The server message, when present, is appended after a comma. For
                        // example, if getMsg gave "init failed" and the server sent "invalid
                        // client", the callback receives "init failed,invalid client".
                        String msg = CloudErrorCode.SDK_INIT_ERROR.getMsg();
                        if (data.getMessage() != null) msg += "," + data.getMessage();
                        CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SDK_INIT_ERROR.getCode(), msg, callBack);
                    }
                }
                else
                {
                    // The request itself did not succeed, so the error code taken from the
                    // processed response is passed through unchanged.
                    CallBackUtils.onHandleCommonBackFailed(pResponse.getErrorCode(), callBack);
                }
            }

            @Override
            public void onException(Exception e)
            {
                // Transport-level exceptions go straight to the callback as the exception object,
                // not as an error code.
                super.onException(e);
                CallBackUtils.onHandleCommonBackFailed(e, callBack);
                LogUtils.error(String.format("method:%s,\nerror:%s", "SDK.init", e.getMessage
                        ()));
            }
        });
    }

    /**
     * 获取EZ OPENSDK的accessToken
     */
    private void getAccessTokenFromRemote(final OnCommonCallBack callBack)
    {

        // The header has the same "type token" form as getAuthorizationVal; with type "bearer" and
        // token "abc" it is "bearer abc".
        HikHttp.get(ApiCst.EZVIZ_ACCOUNT_INFO).addHeader("Authorization", mTokenType + " " + mOauthToken).perform
                (new SimpleCallback<String>()
                {

                    @Override
                    public void onResponse(SimpleResponse<String, String> response)
                    {

                        ProcessedResponse pResponse = onHandleResponse(response);
                        // the response body carries the token and app key, so only the status is logged
                        LogUtils.deBug(String.format("methodName:%s,\napi:%s,\ncode:%d", "SDK" +
                                ".init", ApiCst.EZVIZ_ACCOUNT_INFO, pResponse.getHttpCode()));

                        if (pResponse.isSuccess())
                        {
                            if (TextUtils.isEmpty(pResponse.getData()))
                            {
                                CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SERVER_RETURN_DATA_ERROR,
                                        callBack);
                                return;
                            }

                            EZAccountInfoResponse data = null;
                            try
                            {
                                data = JsonUtils.fromJson(pResponse.getData(), EZAccountInfoResponse.class);
                            }
                            catch (Exception e)
                            {
                                CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SDK_INIT_ERROR, callBack);
                                LogUtils.error(String.format("method:%s,\nerror:%s", "SDK.init", e.getMessage()));
                                return;
                            }

                            if (data == null)
                            {
                                CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SERVER_RETURN_DATA_ERROR,
                                        callBack);
                                return;
                            }

                            // The body's own code must be 0 or 200 and its data non-null. A null
                            // code, any other code, or missing data falls to the init-error branch
                            // below.
                            if (data.getCode() != null && (data.getCode() == 0 || data.getCode() == 200) && data
                                    .getData() != null)
                            {
                                mAccessToken = data.getData().getToken();
                                mAppKey = data.getData().getAppKey();

                                // Success requires both token and app key. Only then are they
                                // saved, the library initialised with the app key, the token set
                                // on its instance, and success reported. This is the single
                                // success path of the whole init chain.
                                if (mAccessToken != null && mAppKey != null)
                                {
                                    SPUtils.put(mApplicationContext, SP_SDK_EZ_ACCESS_TOKEN, mAccessToken);
                                    SPUtils.put(mApplicationContext, SP_SDK_EZ_APP_KEY, mAppKey);
                                    EZOpenSDK.initLib(mApplicationContext, mAppKey);
                                    EZOpenSDK.getInstance().setAccessToken(mAccessToken);
                                    LogUtils.deBug("SDK初始化成功");
                                    CallBackUtils.onHandleCommonBackSuccess(callBack);
                                }
                                else
                                {
                                    CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SERVER_RETURN_DATA_ERROR,
                                            callBack);
                                }
                            }
                            else
                            {
                                // Same message rule as the OAuth step: the SDK init message, then
                                // a comma and the server message when one is present.
                                String msg = CloudErrorCode.SDK_INIT_ERROR.getMsg();
                                if (data.getMessage() != null) msg += "," + data.getMessage();
                                CallBackUtils.onHandleCommonBackFailed(CloudErrorCode.SDK_INIT_ERROR.getCode(), msg,
                                        callBack);
                            }
                        }
                        else
                        {
                            CallBackUtils.onHandleCommonBackFailed(pResponse.getErrorCode(), callBack);
                        }
                    }

                    @Override
                    public void onException(Exception e)
                    {
                        // As in the OAuth step, the exception itself is forwarded, so callers see
                        // one failure whichever request broke.
                        super.onException(e);
                        CallBackUtils.onHandleCommonBackFailed(e, callBack);
                        LogUtils.error(String.format("method:%s,\nerror:%s", "SDK.init", e.getMessage()));
                    }
                });
    }

    /**
     * 获取授权的 access token
     *
     * @return
     */
    public String getOauthToken()
    {

        // Uses an empty string, not null, as the trigger for the preference read, and passes "" as
        // its default.
        if (TextUtils.isEmpty(mOauthToken))
        {
            mOauthToken = (String) SPUtils.get(mApplicationContext, SP_SDK_OUATH_TOKEN_VAL, "");
        }

        return mOauthToken;
    }

    /**
     * 获取授权类型
     *
     * @return
     */
    public String getTokenType()
    {

        // Same lazy fallback as getOauthToken, using the token-type key.
        if (TextUtils.isEmpty(mTokenType))
        {
            mTokenType = (String) SPUtils.get(mApplicationContext, SP_SDK_OUATH_TOKEN_TYPE, "");
        }

        return mTokenType;
    }

    /**
     * 获取sdk 调用的EZ OPENSDK accessToken
     *
     * @return
     */
    public String getAccessToken()
    {

        // Same lazy fallback, for the token that is handed to EZOpenSDK.
        if (TextUtils.isEmpty(mAccessToken))
        {
            mAccessToken = (String) SPUtils.get(mApplicationContext, SP_SDK_EZ_ACCESS_TOKEN, "");
        }

        return mAccessToken;
    }

    /**
     * 获取应用的 appKey
     *
     * @return
     */
    public String getAppKey()
    {

        // Same lazy fallback, for the app key used in EZOpenSDK.initLib.
        if (TextUtils.isEmpty(mAppKey))
        {
            mAppKey = (String) SPUtils.get(mApplicationContext, SP_SDK_EZ_APP_KEY, "");
        }

        return mAppKey;
    }

    /**
     * 获取调用该sdk所必传的Authorization
     *
     * @return
     */
    public String getAuthorizationVal()
    {

        String type = getTokenType();
        String val = getOauthToken();
        // Both parts are required: type "bearer" with token "abc" gives "bearer abc", while either
        // one empty gives null.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(val))
        {
            return type + " " + val;
        }
        else
        {
            return null;
        }
    }

    /**
     * 刷新token（重新获取token）
     */
    public void refreshToken()
    {
        // With a null callback the result is never reported, and the offline check in
        // getOuathTokenFromRemote does not apply.
        refreshToken(null);
    }

    /**
     * 控制云台PTZ
     *
     * @param serialNumber 设备序列号
     * @param channel      通道号
     * @param command      PTZ类型
     * @param action       PTZ启动或停止
     * @param speed        云台速度
     */
    public void controlPTZ(String serialNumber, int channel, PTZCommand command, PTZAction action, int speed, OnCommonCallBack
            commonCallback)
    {
        // Pure delegation; speed and the command/action pair are passed on unchecked.
        PTZManager.controlPTZ(serialNumber, channel, command, action, speed, commonCallback);
    }

    /**
     * 获取设备可视对讲状态,同步接口
     * <p><strong>把本方法单独放一个线程里调用，否则可能导致UI线程卡顿</strong></p>
     *
     * @param serialNumber 设备序列号
     */
    public String getVideoIntercomCallStatus(String serialNumber) throws Exception
    {
        // The header is computed at call time, so before init completes it may be null. The call
        // blocks, which is why the Javadoc asks for a worker thread.
        return VideoIntercomCallManager.getVideoIntercomCallStatus(getAuthorizationVal(), serialNumber);
    }

    /**
     * 获取设备可视对讲状态, 异步方法
     *
     * @param serialNumber 设备序列号
     */
    public void getVideoIntercomCallStatus(String serialNumber, final OnCommonCallBackV2<String> callBack)
    {

        // Asynchronous form of the status query; the header is still taken from the cached tokens
        // at call time.
        VideoIntercomCallManager.getVideoIntercomCallStatus(getAuthorizationVal(), serialNumber, callBack);
    }

    /**
     * 发送可视对讲通讯信令
     *
     * @param talkCallInfo 呼叫传入参数
     */
    public void sendVideoIntercomCallSignal(TalkCallInfo talkCallInfo, String serialNumber, OnCommonCallBack
            callBack)
    {

        // The Authorization value is read when the signal is sent, so refreshing tokens affects
        // later calls, not ones already made.
        VideoIntercomCallManager.sendVideoIntercomCallSignal(getAuthorizationVal(), talkCallInfo, serialNumber,
                callBack);
    }

    /**
     * 创建播放器
     *@param deviceSerial 设备序列号
     *@param channelNo 通道号
     *@return 播放器实例
     */
    public CloudVideoPlayer createPlayer(String deviceSerial, int channelNo){
        // A new player is built on every call; nothing here caches or tracks the instances.
        return new CloudVideoPlayer(deviceSerial, channelNo);
    }

    /**
     * 获取SDK版本
     */
    public String getVersion(){
        // The version string comes entirely from VesionInfo.
        return VesionInfo.getVersion();
    }
}
