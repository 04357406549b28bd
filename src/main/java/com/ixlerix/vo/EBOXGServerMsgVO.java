/*
 * Serializable value object for a pushed server message, holding an integer type code, meant to
 * match one of the TYPE_* constants, and an integer bid. Each has a plain getter and setter with
 * no validation.
 */
package com.ixlerix.vo;

import java.io.Serializable;

/**
 * 处理信鸽推送
 */
public class EBOXGServerMsgVO implements Serializable
{

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_IM = 100;        // im消息

    // 201：订单修改推送
    public static final int TYPE_DING_DAN_XIU_GAI = 201;

    // 202:行程开始推送
    public static final int TYPE_XING_CHENG_KAI_SHI = 202;

    // 203:行程结束推送
    public static final int TYPE_XING_CHENG_JIE_SHU = 203;

    // 204:退款成功推送
    public static final int TYPE_TUI_KUAN_CHENG_GONG = 204;

    // 205:退款失败推送
    public static final int TYPE_TUI_KUAN_SHI_BAI = 205;

    // 206: 活动推送
    public static final int TYPE_HUO_DONG_206 = 206;

    // 消息类型，取值见 TYPE_* 常量
    private int t;
    private int bid;

    public int getT()
    {
        return t;
    }

    public void setT(int t)
    {
        this.t = t;
    }


    public int getBid()
    {
        return bid;
    }

    public void setBid(int bid)
    {
        this.bid = bid;
    }
}
