/*
 * Callback contract for picking playback content: one method per record source (cloud or device),
 * plus one asking for another day.
 */
package com.fentero.cameraplugin.ui.activity.backplay;

import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

/**
 * 回放文件选择。
 * 选择其他日期、选择回放的录像文件。两种不同类的录像文件
 */
public interface OnBackPlayFileSelected {

    void onCloudBackFileSelected(EZCloudRecordFile cloudRecordFile);

    void onLocalBackFileSelected(EZDeviceRecordFile deviceRecordFile);

    void onSelectOtherDay();

}
