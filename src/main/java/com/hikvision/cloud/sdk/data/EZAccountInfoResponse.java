/*
 * Holds the parsed reply of the account info request: a result code, a message, and a nested Data
 * with an app key and a token. There are no setters or constructors, so only reflection can fill
 * these fields.
 */
package com.hikvision.cloud.sdk.data;

/**
 * 萤石账号信息接口返回
 */
public class EZAccountInfoResponse
{

    /**
     * Integer, not int, so a reply without a code reads as null rather than 0.
     */
    private Integer code;
    private String message;
    private Data data;

    public Integer getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public Data getData()
    {
        return data;
    }

    public static class Data
    {

        private String appKey;
        private String token;

        public String getAppKey()
        {
            return appKey;
        }

        public String getToken()
        {
            return token;
        }
    }
}
