/*
 * Player operations for live view, video level, local recording, playback of a cloud file, device
 * file or time range, seek and rate, voice talk, sound, snapshot and release. Most methods return
 * a boolean for success; only setVideoLevel declares BaseException.
 */
package com.hikvision.cloud.sdk.core;

import android.graphics.Bitmap;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

/**
 * 播放器控制接口：直播、回放、语音对讲、声音、抓图、本地录像
 */
public interface IPlayerControl {

    boolean startRealPlay();

    boolean stopRealPlay();

    boolean setVideoLevel(int value) throws BaseException;

    boolean startLocalRecordWithFile(String filePath);

    boolean stopLocalRecord();

    boolean setPlaybackRate(EZConstants.EZPlaybackRate currentRate);

    boolean startPlayback(EZCloudRecordFile cloudFile);

    boolean startPlayback(EZDeviceRecordFile deviceFile);

    boolean startPlayback(Calendar startTime, Calendar stopTime);

    boolean seekPlayback(Calendar offsetTime);

    boolean stopPlayback();

    boolean startVoiceTalk();

    void setVoiceTalkStatus(boolean enable);

    boolean stopVoiceTalk();

    Bitmap capturePicture();

    boolean openSound();

    boolean closeSound();

    void release();
}
