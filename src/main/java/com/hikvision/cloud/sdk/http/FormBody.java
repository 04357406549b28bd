/*
 * Wraps an OkHttp form body in the SDK's own type. Builder collects key/value pairs, build freezes
 * them, and HikHttp.body unwraps the result through toRequestBody.
 */
package com.hikvision.cloud.sdk.http;

/**
 * 表单请求体（application/x-www-form-urlencoded）
 */
public class FormBody
{

    private final okhttp3.FormBody mBody;

    private FormBody(okhttp3.FormBody body)
    {
        mBody = body;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Package-private, so only classes in this package, such as HikHttp, see the OkHttp type.
     */
    okhttp3.FormBody toRequestBody()
    {
        return mBody;
    }

    public static class Builder
    {

        private final okhttp3.FormBody.Builder mBuilder = new okhttp3.FormBody.Builder();

        public Builder param(String key, String value)
        {
            // 值为null的参数不发送
            if (value != null)
            {
                // OkHttp appends each pair, so a repeated key is sent twice rather than replaced.
                mBuilder.add(key, value);
            }
            return this;
        }

        public FormBody build()
        {
            return new FormBody(mBuilder.build());
        }
    }
}
