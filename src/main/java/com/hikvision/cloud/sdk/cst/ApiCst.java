/*
 * Builds each cloud endpoint URL by appending a fixed path to one host. The host comes from the
 * hikcloud.host system property, with a built-in default when the property is unset.
 */
package com.hikvision.cloud.sdk.cst;

/**
 * 云端接口地址，主机取自系统属性 hikcloud.host
 */
public class ApiCst
{

    /**
     * Read once, when the class initializes, and the URLs below are concatenated from it at that
     * same moment. A property set after the first use of this class changes none of them.
     */
    public static final String HOST = System.getProperty("hikcloud.host", "https://api2.hik-cloud.com");

    // 获取鉴权token（client_credentials）
    public static final String CLOUD_OAUTH_TOKEN = HOST + "/oauth/token";
    // 获取萤石账号信息（appKey 和 token）
    public static final String EZVIZ_ACCOUNT_INFO = HOST + "/v1/ezviz/account/info";
    // 可视对讲呼叫状态
    public static final String VIDEO_INTERCOM_CALL_STATUS = HOST + "/v1/intercom/call/status";
    // 可视对讲呼叫信令
    public static final String VIDEO_INTERCOM_CALL_SIGNAL = HOST + "/v1/intercom/call/signal";
}
