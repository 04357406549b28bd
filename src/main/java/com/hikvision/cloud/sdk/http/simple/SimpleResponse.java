/*
 * Immutable result holder: an HTTP code plus a success value and a failure value, of which HikHttp
 * fills only one.
 */
package com.hikvision.cloud.sdk.http.simple;

/**
 * 请求结果：成功时为 succeed，失败时为 failed
 *
 * @param <S> 成功时的数据类型
 * @param <F> 失败时的数据类型
 */
public class SimpleResponse<S, F>
{

    private final int mCode;
    private final S mSucceed;
    private final F mFailed;

    public SimpleResponse(int code, S succeed, F failed)
    {
        mCode = code;
        mSucceed = succeed;
        mFailed = failed;
    }

    public int code()
    {
        return mCode;
    }

    /**
     * Judged from the code alone, not from which slot is filled. For example, 204 succeeds while
     * 300 fails.
     */
    public boolean isSucceed()
    {
        return mCode >= 200 && mCode < 300;
    }

    public S succeed()
    {
        return mSucceed;
    }

    public F failed()
    {
        return mFailed;
    }
}
