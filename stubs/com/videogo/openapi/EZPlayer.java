// Stands in for the EZ SDK's player, the camera behind it and its renderer: posts the SDK's message codes to the handler.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import standin.cloud.Settings;

public class EZPlayer {

    private static final int REALPLAY_SUCCESS = 102, REALPLAY_FAIL = 103, REALPLAY_STOP_SUCCESS = 133;
    private static final int VOICETALK_SUCCESS = 113, VOICETALK_FAIL = 114, VOICETALK_STOP = 115;
    private static final int PLAYBACK_SUCCESS = 205, PLAYBACK_FAIL = 206, PLAYBACK_STOP_SUCCESS = 221;
    private static final int VIDEO_SIZE_CHANGE = 134;
    private static final int ERROR_NO_VERIFY_CODE = 400035, ERROR_WRONG_VERIFY_CODE = 400036, ERROR_NO_RECORD = 380101;
    private static final int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720;

    private final Settings.Device mDevice;
    private Handler mHandler;
    private String mVerifyCode;
    private boolean mRealPlaying, mPlayback, mTalking, mRecording;

    EZPlayer(Settings.Device device) {
        mDevice = device;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** the stand-in renders no frames: the surface is not drawn on */
    public void setSurfaceHold(SurfaceHolder holder) {
    }

    public void setSurfaceEx(SurfaceTexture surfaceTexture) {
    }

    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        ErrorInfo error = check();
        if (error != null) {
            send(REALPLAY_FAIL, error);
            return false;
        }
        mRealPlaying = true;
        send(REALPLAY_SUCCESS, null);
        // Always the fixed 1280:720, not the camera's real size.
        send(VIDEO_SIZE_CHANGE, VIDEO_WIDTH + ":" + VIDEO_HEIGHT);
        return true;
    }

    public boolean stopRealPlay() {
        if (!mRealPlaying) {
            return false;
        }
        mRealPlaying = false;
        send(REALPLAY_STOP_SUCCESS, null);
        return true;
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return startPlayback(mDevice == null ? null : mDevice.deviceRecords, file.getStartTime(), file.getStopTime());
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return startPlayback(mDevice == null ? null : mDevice.cloudRecords, file.getStartTime(), file.getStopTime());
    }

    public boolean startPlayback(Calendar startTime, Calendar stopTime) {
        return startPlayback(mDevice == null ? null : mDevice.deviceRecords, startTime, stopTime);
    }

    private boolean startPlayback(List<List<String>> dailyTimes, Calendar startTime, Calendar stopTime) {
        ErrorInfo error = check();
        if (error == null && EZOpenSDK.search(dailyTimes, mDevice.daysWithRecords, startTime, stopTime).isEmpty()) {
            error = new ErrorInfo(ERROR_NO_RECORD, "该时间段没有录像");
        }
        if (error != null) {
            send(PLAYBACK_FAIL, error);
            return false;
        }
        mPlayback = true;
        send(PLAYBACK_SUCCESS, null);
        send(VIDEO_SIZE_CHANGE, VIDEO_WIDTH + ":" + VIDEO_HEIGHT);
        return true;
    }

    /**
     * Ignores offsetTime and moves nothing, unlike the SDK, which seeks; it only reports whether
     * playback runs.
     */
    public boolean seekPlayback(Calendar offsetTime) {
        return mPlayback;
    }

    /**
     * The rate is ignored in the same way.
     */
    public boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        return mPlayback;
    }

    public boolean stopPlayback() {
        if (!mPlayback) {
            return false;
        }
        mPlayback = false;
        send(PLAYBACK_STOP_SUCCESS, null);
        return true;
    }

    public boolean startVoiceTalk() {
        ErrorInfo error = check();
        if (error != null) {
            send(VOICETALK_FAIL, error);
            return false;
        }
        mTalking = true;
        send(VOICETALK_SUCCESS, null);
        return true;
    }

    /** full duplex here: nothing to switch between speaking and listening */
    public void setVoiceTalkStatus(boolean enable) {
    }

    public boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        send(VOICETALK_STOP, null);
        return true;
    }

    /**
     * Sound is neither opened nor closed here; both calls just report whether anything plays.
     */
    public boolean openSound() {
        return mRealPlaying || mPlayback;
    }

    public boolean closeSound() {
        return mRealPlaying || mPlayback;
    }

    public Bitmap capturePicture() {
        // A blank bitmap of the fixed size, not a frame from the camera.
        return mRealPlaying || mPlayback ? Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.ARGB_8888) : null;
    }

    /** records into a new file at filePath while something plays */
    public boolean startLocalRecordWithFile(String filePath) {
        if (!mRealPlaying && !mPlayback) {
            return false;
        }
        try {
            // Creates or empties the file, and no video is ever written to it, unlike the SDK's
            // recording.
            new FileOutputStream(filePath).close();
            return mRecording = true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean stopLocalRecord() {
        boolean wasRecording = mRecording;
        mRecording = false;
        return wasRecording;
    }

    public void release() {
        mRealPlaying = mPlayback = mTalking = mRecording = false;
        mHandler = null;
    }

    /** null when the device may be played: an encrypted one needs its verify code */
    private ErrorInfo check() {
        if (mDevice == null) {
            return new ErrorInfo(EZOpenSDK.ERROR_DEVICE_NOT_EXIST, "设备不存在");
        }
        if (mDevice.encrypted && (mVerifyCode == null || mVerifyCode.isEmpty())) {
            return new ErrorInfo(ERROR_NO_VERIFY_CODE, "设备已加密，请输入验证码");
        }
        if (mDevice.encrypted && !mDevice.verifyCode.equals(mVerifyCode)) {
            return new ErrorInfo(ERROR_WRONG_VERIFY_CODE, "设备验证码错误");
        }
        return null;
    }

    private void send(int what, Object obj) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
