/*
 * Base class for HikHttp's async results, invoked on the main thread. Subclasses must implement
 * onResponse and may override onException, which does nothing by default. onHandleResponse wraps a
 * raw response in ProcessedResponse, which exposes the HTTP code, the success flag and the success
 * body, and maps a failure to a CloudErrorCode.
 */
package com.hikvision.cloud.sdk.http.simple;

import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;

/**
 * 请求回调，在主线程回调
 *
 * @param <S> 成功时的数据类型
 */
public abstract class SimpleCallback<S>
{

    public abstract void onResponse(SimpleResponse<S, String> response);

    /**
     * Empty by default, so a subclass that does not override it drops network errors without any
     * report.
     */
    public void onException(Exception e)
    {
    }

    /**
     * 处理请求结果
     */
    protected ProcessedResponse onHandleResponse(SimpleResponse<String, String> response)
    {
        return new ProcessedResponse(response);
    }

    /**
     * 处理后的请求结果
     */
    public static class ProcessedResponse
    {

        private final SimpleResponse<String, String> mResponse;

        ProcessedResponse(SimpleResponse<String, String> response)
        {
            mResponse = response;
        }

        public int getHttpCode()
        {
            return mResponse.code();
        }

        public boolean isSuccess()
        {
            return mResponse.isSucceed();
        }

        public String getData()
        {
            // null for a non-2xx reply, because HikHttp stores that body in the failure slot.
            return mResponse.succeed();
        }

        /**
         * Does not look at isSuccess: 401 and 403 give AUTHORIZATION_ERROR, and every other code
         * gives SERVER_REQUEST_ERROR, 200 included. For example, 500 gives code 10005.
         */
        public CloudErrorCode getErrorCode()
        {
            if (mResponse.code() == 401 || mResponse.code() == 403)
            {
                return CloudErrorCode.AUTHORIZATION_ERROR;
            }
            return CloudErrorCode.SERVER_REQUEST_ERROR;
        }
    }
}
