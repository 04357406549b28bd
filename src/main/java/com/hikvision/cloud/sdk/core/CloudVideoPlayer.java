/*
 * Wraps one EZPlayer, created from the EZOpenSDK singleton for a device serial and channel, and
 * forwards live view, playback, local recording, sound, snapshot and voice-talk calls to it.
 * Player events arrive as Messages on mMsgHandler, whose callback turns message codes into calls
 * on three optional listener interfaces and tracks whether voice talk is on. stopVoiceTalk also
 * posts a ten-second check to a lazily created second handler, which reports a timeout failure if
 * talk is still marked on. release detaches and frees the player and clears both handlers' queues.
 * After that, player-backed methods return false or null or do nothing, while setVideoLevel still
 * goes straight to the SDK.
 */
package com.hikvision.cloud.sdk.core;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

/**
 * 监控信息 回放/直播/语音 播放器，实现IPlayerControl接口 继承-继承自父类：{@link Object} <br>
 * 包 : com.hikvision.cloud.sdk.core
 */
public class CloudVideoPlayer implements IPlayerControl {

    /**
     * Message code for the delayed stop-voice-talk check; it is only posted to and read from
     * mDelayHandler, so it only has to be distinct within that handler's queue.
     */
    private static final int PLAYER_FUNCTION_STOP_VOICE_TALK = 0x1001;

    /**
     * Set to null by release; every method that uses it checks for null first, so later calls
     * return false, null or nothing instead of reaching a freed player.
     */
    private EZPlayer mEzPlayer;
    private String mDeviceSerial;
    private int mChannelNo;
    private OnRealPlayListener mRealPlayListener;
    private OnBackPlayListener mBackPlayListener;
    private OnVoiceTalkListener mVoicTalkListener;
    /**
     * Built with Handler(Callback), which binds to the constructing thread's Looper, so the
     * constructor must run on a thread that has one (for example the main thread) or the Handler
     * constructor throws.
     */
    private Handler mMsgHandler;
    /**
     * Created on first use by getDelayHandler and bound to the Looper of the thread that first
     * calls it.
     */
    private Handler mDelayHandler;
    // 拦截停止语音对讲成功回调
    private volatile boolean isInterceptVoiceTalkCallback = false;
    // 语音状态
    private volatile int mVoicTalkStatus = VoicTalkStatus.OFF;

    /**
     * Throws IllegalStateException when EZOpenSDK.getInstance() returns null, before any field is
     * set.
     */
    public CloudVideoPlayer(String deviceSerial, int channelNo) {
        EZOpenSDK ezOpenSDK = EZOpenSDK.getInstance();
        if (ezOpenSDK == null) {
            throw new IllegalStateException("请初始化CloudOpenSDK");
        }

        this.mDeviceSerial = deviceSerial;
        this.mChannelNo = channelNo;
        this.mEzPlayer = ezOpenSDK.createPlayer(deviceSerial, channelNo);

        // mMsgCallback is declared further down, but field initializers run before the constructor
        // body, so it is already non-null here.
        mMsgHandler = new Handler(mMsgCallback);
        // Registering the handler right after createPlayer means no player event can be posted
        // before a callback exists to receive it.
        mEzPlayer.setHandler(mMsgHandler);
    }

    /**
     * 设置surfaceHolder
     *
     * @param surfaceHolder
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (mEzPlayer != null) {
            mEzPlayer.setSurfaceHold(surfaceHolder);
        }
    }

    /**
     * 设置surfaceTexture
     *
     * @param surfaceTexture
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (mEzPlayer != null) {
            mEzPlayer.setSurfaceEx(surfaceTexture);
        }
    }

    /**
     * 获取ezplayer
     *
     * @return
     */
    public EZPlayer getEzPlayer() {
        // Exposes the wrapped player for calls this class does not forward; returns null after
        // release.
        return mEzPlayer;
    }

    /**
     * 设置播放验证码
     *
     * @param newPassword
     */
    public void setPlayVerifyCode(String newPassword) {
        if (mEzPlayer != null) {
            mEzPlayer.setPlayVerifyCode(newPassword);
        }
    }

    @Override
    public boolean startRealPlay() {
        if (mEzPlayer != null) {
            return mEzPlayer.startRealPlay();
        }

        return false;
    }

    @Override
    public boolean stopRealPlay() {
        if (mEzPlayer != null) {
            return mEzPlayer.stopRealPlay();
        }

        return false;
    }

    @Override
    public boolean setVideoLevel(int value) throws BaseException {
        // Uses the SDK singleton with the stored serial and channel rather than mEzPlayer, so it
        // works even after release and passes through the SDK's BaseException.
        return EZOpenSDK.getInstance().setVideoLevel(mDeviceSerial, mChannelNo, value);
    }

    @Override
    public boolean startLocalRecordWithFile(String filePath) {
        // The null check comes before the player check, so a null path throws even after release
        // instead of returning false.
        if (filePath == null) {
            throw new NullPointerException("recordFile参数不能为空");
        }
        if (mEzPlayer != null) {
            return mEzPlayer.startLocalRecordWithFile(filePath);
        } else {
            return false;
        }
    }

    @Override
    public boolean stopLocalRecord() {
        if (mEzPlayer != null) {
            return mEzPlayer.stopLocalRecord();
        } else {
            return false;
        }
    }

    @Override
    public boolean setPlaybackRate(EZConstants.EZPlaybackRate currentRate) {
        if (mEzPlayer != null) {
            return mEzPlayer.setPlaybackRate(currentRate);
        }
        return false;
    }

    @Override
    public boolean startPlayback(EZCloudRecordFile cloudFile) {
        if (cloudFile == null) {
            throw new NullPointerException("cloudFile参数不能为空");
        }
        if (mEzPlayer != null) {
            return mEzPlayer.startPlayback(cloudFile);
        } else {
            return false;
        }
    }

    @Override
    public boolean startPlayback(EZDeviceRecordFile deviceFile) {
        if (deviceFile == null) {
            throw new NullPointerException("deviceFile参数不能为空");
        }
        if (mEzPlayer != null) {
            return mEzPlayer.startPlayback(deviceFile);
        } else {
            return false;
        }
    }

    @Override
    public boolean startPlayback(Calendar startTime, Calendar stopTime) {
        // Both ends of the time range are required; either one being null throws before the player
        // is consulted.
        if (startTime == null || stopTime == null) {
            throw new NullPointerException("startTime或stopTime不能为空");
        }

        if (mEzPlayer != null) {
            return mEzPlayer.startPlayback(startTime, stopTime);
        } else {
            return false;
        }
    }

    @Override
    public boolean seekPlayback(Calendar offsetTime) {
        if (offsetTime == null) {
            throw new NullPointerException("offsetTime参数不能为空");
        }
        if (mEzPlayer != null) {
            return mEzPlayer.seekPlayback(offsetTime);
        } else {
            return false;
        }
    }

    @Override
    public boolean stopPlayback() {
        if (mEzPlayer != null) {
            return mEzPlayer.stopPlayback();
        } else {
            return false;
        }
    }

    @Override
    public boolean startVoiceTalk() {
        if (mEzPlayer != null) {
            return mEzPlayer.startVoiceTalk();
        } else {
            return false;
        }
    }

    @Override
    public void setVoiceTalkStatus(boolean enable) {
        if (mEzPlayer != null) {
            mEzPlayer.setVoiceTalkStatus(enable);
        }
    }

    @Override
    public boolean stopVoiceTalk() {
        // Stays false when the player is released, and in that case no timeout check is scheduled
        // either.
        boolean result = false;
        if (mEzPlayer != null) {
            result = mEzPlayer.stopVoiceTalk();
            // Posts the timeout check 1000 * 10 = 10000 ms later. It is not cancelled when stop
            // succeeds; instead the 115 message sets the status to OFF, so the check finds OFF and
            // does nothing. Each call queues another check.
            getDelayHandler().sendEmptyMessageDelayed(PLAYER_FUNCTION_STOP_VOICE_TALK, 1000 * 10);
        }

        return result;
    }

    @Override
    public Bitmap capturePicture() {
        // Returns null rather than throwing once the player is released.
        if (mEzPlayer == null) {
            return null;
        } else {
            return mEzPlayer.capturePicture();
        }
    }

    @Override
    public boolean openSound() {
        if (mEzPlayer == null) {
            return false;
        } else {
            return mEzPlayer.openSound();
        }
    }

    @Override
    public boolean closeSound() {
        if (mEzPlayer == null) {
            return false;
        } else {
            return mEzPlayer.closeSound();
        }
    }

    @Override
    public void release() {
        if (mEzPlayer != null) {
            // Surfaces and the event handler are cleared before release so the player stops
            // drawing to the view and stops posting to this object's handler.
            mEzPlayer.setSurfaceEx(null);
            mEzPlayer.setSurfaceHold(null);
            mEzPlayer.setHandler(null);
            mEzPlayer.release();
            mEzPlayer = null;
        }

        if (mMsgHandler != null) {
            // removeCallbacksAndMessages(null) drops every pending message, including queued
            // player events.
            mMsgHandler.removeCallbacksAndMessages(null);
        }

        if (mDelayHandler != null) {
            // Also removes a still-pending stop-voice-talk timeout check, so no timeout failure
            // fires after release.
            mDelayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 获取延时handler
     *
     * @return
     */
    public Handler getDelayHandler() {
        // Created only when first needed, which in this class means the first stopVoiceTalk on a
        // live player.
        if (mDelayHandler == null) {
            mDelayHandler = new Handler(mDelayCallback);
        }

        return mDelayHandler;
    }

    /**
     * 设置直播播放回调
     *
     * @param listener
     */
    public void setOnRealPlayListener(OnRealPlayListener listener) {
        this.mRealPlayListener = listener;
    }

    /**
     * 设置回放播放回调
     *
     * @param listener
     */
    public void setOnBackPlayListener(OnBackPlayListener listener) {
        this.mBackPlayListener = listener;
    }

    /**
     * 设置语音对讲回调
     *
     * @param listener
     */
    public void setOnVoicTalkListener(OnVoiceTalkListener listener) {
        this.mVoicTalkListener = listener;
    }

    /**
     * Handles only the stop-voice-talk timeout; returning false lets Handler fall through to its
     * own no-op handleMessage.
     */
    private Handler.Callback mDelayCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_FUNCTION_STOP_VOICE_TALK: {
                    // 停止语音对讲超时，仍处于开启状态则回调失败
                    if (mVoicTalkListener != null && mVoicTalkStatus == VoicTalkStatus.ON) {
                        // The flag is true only while onVoiceTalkFail runs, so mMsgCallback
                        // suppresses onStopVoiceTalkSuccess only for a 115 message handled during
                        // that call. The status is left as ON here and only changes when a 115
                        // message arrives.
                        isInterceptVoiceTalkCallback = true;
                        mVoicTalkListener.onVoiceTalkFail(CloudErrorCode.OPERATION_TIME_OUT.getCode(),
                                null,
                                CloudErrorCode.OPERATION_TIME_OUT.getMsg(),
                                null);
                        // 取消拦截
                        isInterceptVoiceTalkCallback = false;
                    }
                }
                break;

                default:
                    break;
            }

            return false;
        }
    };


    /**
     * Translates EZPlayer message codes into listener calls. Failure codes 103, 114 and 206 cast
     * msg.obj to ErrorInfo and pass its errorCode, moduleCode, description and sulution unchanged.
     * Codes 113 and 115 also update mVoicTalkStatus, which the delayed timeout check reads.
     */
    private Handler.Callback mMsgCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ErrorInfo errorInfo;
            switch (msg.what) {
                // 直播成功
                case 102:
                    if (mRealPlayListener != null) {
                        mRealPlayListener.onRealPlaySuccess();
                    }
                    break;
                // 直播失败
                case 103:
                    int errorCode;
                    String moduleCode;
                    String description;
                    String sulution;
                    errorInfo = (ErrorInfo) msg.obj;
                    errorCode = errorInfo.errorCode;
                    moduleCode = errorInfo.moduleCode;
                    description = errorInfo.description;
                    sulution = errorInfo.sulution;
                    if (mRealPlayListener != null) {
                        mRealPlayListener.onRealPlayFailed(errorCode, moduleCode, description, sulution);
                    }
                    break;
                // 停止直播成功
                case 133:
                    if (mRealPlayListener != null) {
                        mRealPlayListener.onStopRealPlaySuccess();
                    }
                    break;
                // 开始语音对讲成功
                case 113:
                    // The status changes even when no listener is set, so the timeout check still
                    // sees that talk is on.
                    mVoicTalkStatus = VoicTalkStatus.ON;
                    if (mVoicTalkListener != null) {
                        mVoicTalkListener.onStartVoiceTalkSuccess();
                    }
                    break;
                // 语音对讲失败
                case 114:
                    int errorCode2;
                    String moduleCode2;
                    String description2;
                    String sulution2;
                    // A voice-talk failure does not change mVoicTalkStatus, so a status of ON set
                    // by an earlier start stays ON.
                    errorInfo = (ErrorInfo) msg.obj;
                    errorCode2 = errorInfo.errorCode;
                    moduleCode2 = errorInfo.moduleCode;
                    description2 = errorInfo.description;
                    sulution2 = errorInfo.sulution;
                    if (mVoicTalkListener != null) {
                        mVoicTalkListener.onVoiceTalkFail(errorCode2, moduleCode2, description2, sulution2);
                    }
                    break;
                // 关闭语音对讲成功
                case 115:
                    // Setting OFF before checking the listener means any pending timeout check
                    // finds OFF and stays silent, whether or not the success callback is
                    // suppressed.
                    mVoicTalkStatus = VoicTalkStatus.OFF;
                    if (mVoicTalkListener != null && !isInterceptVoiceTalkCallback) {
                        mVoicTalkListener.onStopVoiceTalkSuccess();
                    }
                    break;
                // 回放失败
                case 206:
                    int errorCode1;
                    String moduleCode1;
                    String description1;
                    String sulution1;
                    errorInfo = (ErrorInfo) msg.obj;
                    errorCode1 = errorInfo.errorCode;
                    moduleCode1 = errorInfo.moduleCode;
                    description1 = errorInfo.description;
                    sulution1 = errorInfo.sulution;
                    if (mBackPlayListener != null) {
                        mBackPlayListener.onBackPlayFailed(errorCode1, moduleCode1, description1, sulution1);
                    }
                    break;
                // 回放成功
                case 205:

                    if (mBackPlayListener != null) {
                        mBackPlayListener.onBackPlaySuccess();
                    }
                    break;
                // 停止回放成功
                case 221:
                    if (mBackPlayListener != null) {
                        mBackPlayListener.onStopBackPlaySuccess();
                    }
                    break;
                // 视频大小改变，msg.obj为"宽:高"
                case 134:
                    // msg.obj is expected as "width:height"; for example "1920:1080" gives width
                    // 1920 and height 1080. Both listeners are told because this event belongs to
                    // neither live view nor playback alone.
                    String[] strings = ((String) msg.obj).split(":");
                    int width = Integer.parseInt(strings[0]);
                    int height = Integer.parseInt(strings[1]);
                    if (mRealPlayListener != null) {
                        mRealPlayListener.onVideoSizeChanged(width, height);
                    }
                    if (mBackPlayListener != null) {
                        mBackPlayListener.onVideoSizeChanged(width, height);
                    }
                    break;
                default:
                    break;
            }

            // Runs for every message, including codes with no case above, so unhandled player
            // events still show up in the log.
            Log.d("CloudVideoPlayer", "msg.what=" + msg.what + ",msg.arg1=" + msg.arg1);

            return false;
        }
    };


    /**
     * Live-view events; calls come from mMsgCallback on mMsgHandler's Looper thread.
     */
    public interface OnRealPlayListener {

        /**
         * 播放成功
         */
        void onRealPlaySuccess();

        /**
         * 播放失败
         */
        void onRealPlayFailed(int errorCode, String moduleCode, String description, String sulution);

        /**
         * 播放器停止播放成功
         */
        void onStopRealPlaySuccess();

        /**
         * 视频大小改变
         *
         * @param videoWidth
         * @param videoHeight
         */
        void onVideoSizeChanged(int videoWidth, int videoHeight);
    }

    /**
     * Playback events; onVideoSizeChanged is also sent during live view whenever this listener is
     * set.
     */
    public interface OnBackPlayListener {

        /**
         * 视频大小改变
         *
         * @param videoWidth
         * @param videoHeight
         */
        void onVideoSizeChanged(int videoWidth, int videoHeight);

        /**
         * 回放成功
         */
        void onBackPlaySuccess();

        /**
         * 回放失败
         */
        void onBackPlayFailed(int errorCode, String moduleCode, String description, String sulution);

        /**
         * 停止回放成功
         */
        void onStopBackPlaySuccess();
    }


    /**
     * Voice-talk events; onVoiceTalkFail is also used for the stop timeout, with errorCode and
     * description taken from CloudErrorCode.OPERATION_TIME_OUT and moduleCode and sulution set to
     * null.
     */
    public interface OnVoiceTalkListener {

        /**
         * 开始语音对讲成功
         */
        void onStartVoiceTalkSuccess();

        /**
         * 语音对讲失败
         */
        void onVoiceTalkFail(int errorCode, String moduleCode, String description, String sulution);

        /**
         * 关闭语音对讲成功
         */
        void onStopVoiceTalkSuccess();
    }

    /**
     * Values for mVoicTalkStatus, which starts as OFF and is only compared for equality, so the
     * particular numbers carry no meaning of their own.
     */
    public static class VoicTalkStatus {
        public static final int ON = 0x0102;
        public static final int OFF = 0x0101;
    }
}
