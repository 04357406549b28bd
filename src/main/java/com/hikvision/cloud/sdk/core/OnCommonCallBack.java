/*
 * Result-less callback: success, or failure carrying the exception.
 */
package com.hikvision.cloud.sdk.core;

/**
 * 通用回调，在主线程回调
 */
public interface OnCommonCallBack
{

    void onSuccess();

    void onFailed(Exception e);
}
