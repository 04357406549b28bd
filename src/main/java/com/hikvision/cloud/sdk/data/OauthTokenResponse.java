/*
 * Holds the token request's reply: the access token, its type and a message. The fields are
 * read-only through getters that keep the snake_case field names.
 */
package com.hikvision.cloud.sdk.data;

/**
 * 鉴权token接口返回
 */
public class OauthTokenResponse
{

    private String access_token;
    private String token_type;
    private String message;

    public String getAccess_token()
    {
        return access_token;
    }

    public String getToken_type()
    {
        return token_type;
    }

    public String getMessage()
    {
        return message;
    }
}
