/*
 * Serializable carrier of the custom content read from a clicked push notification. Only its
 * module type is exposed.
 */
package com.ixlerix.vo;

import java.io.Serializable;

/**
 * 点击信鸽通知时，自定义内容里的参数
 */
public class EBOXGNotificationParameter implements Serializable
{

    private static final long serialVersionUID = 1L;

    // 模块类型，数字
    private String modelType;

    public String getModelType()
    {
        return modelType;
    }
}
