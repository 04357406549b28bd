/*
 * Serializable holder for the raw JSON custom content that a notification carries back when it is
 * clicked.
 */
package com.ixlerix.vo;

import java.io.Serializable;

/**
 * 通知栏消息携带的参数，点击通知时带回
 */
public class EBOXGNotificationParamsVO implements Serializable
{

    private static final long serialVersionUID = 1L;

    // 服务器推送的自定义内容（json）
    public String paramObject;
}
