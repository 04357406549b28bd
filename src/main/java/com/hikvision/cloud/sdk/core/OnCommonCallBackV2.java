/*
 * Like OnCommonCallBack, but success carries a value of type T.
 */
package com.hikvision.cloud.sdk.core;

/**
 * 带返回数据的通用回调，在主线程回调
 */
public interface OnCommonCallBackV2<T>
{

    void onSuccess(T data);

    void onFailed(Exception e);
}
