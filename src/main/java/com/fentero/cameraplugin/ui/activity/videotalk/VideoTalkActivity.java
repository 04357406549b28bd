/*
 * Shows a video intercom call from one configured device and lets the user answer, reject or hang
 * up. While the screen is visible, a background thread polls the device's call status every two
 * seconds into a shared static field and posts to a main-thread handler. The handler switches
 * button visibility and stops playback when the status turns idle. Answering starts a live video
 * player, and once video is up and audio recording is granted, a second player opens two-way
 * voice. A play failure with a verification-code error opens a dialog whose code is stored and
 * used for a retry.
 */
package com.fentero.cameraplugin.ui.activity.videotalk;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fentero.cameraplugin.R;
import com.fentero.cameraplugin.base.BaseActivity;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.util.LogUtils;
import com.hikvision.cloud.sdk.util.SPUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * 语音对讲
 */
public class VideoTalkActivity extends BaseActivity {

    private Button mAnswerBtn, mRejectBtn, mHangUpBtn;
    private SurfaceView mSurfaceView;
    ProgressBar mProgressBar;
    private String mDeviceSerial;
    private SurfaceHolder mSurfaceHolder;

    private int mChannelNo;
    private boolean isEncry, isOldPlaying;//是否加密，界面销毁前是否在播放
    /**
     * Set true only when the live stream reports success, and cleared by stopPlay and by a
     * successful reject; the status handler reads it to choose between showing hang-up and hiding
     * everything, and to decide whether an idle status must stop playback.
     */
    boolean isPlaying;
    AlertDialog mVerifyCodeAlertDialog;

    private TimerTaskThread mTimerTaskThread;
    /**
     * Last status string from the polling thread, read on the main thread by the handler, hence
     * volatile; static, and null until the first poll returns. Only idle, ring and onCall are
     * handled; any other value leaves the buttons as they are.
     */
    private static volatile String mDeviceCallStatus; //设备状态

    /**
     * mRealPlayer carries video into the surface, mTalkPlayer only two-way voice; startPlay always
     * creates both together.
     */
    private CloudVideoPlayer mRealPlayer, mTalkPlayer;//播放器
    RxPermissions mRxPermissions;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_video_talk;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.func_video_talk);
        mSurfaceView = findViewById(R.id.videotalk_id_surface_v);

        mProgressBar = findViewById(R.id.videotalk_id_pb);
        mAnswerBtn = findViewById(R.id.answer_btn);
        mRejectBtn = findViewById(R.id.reject_btn);
        mHangUpBtn = findViewById(R.id.hangup_btn);
        // Serial and channel are copied once here, while the polling thread reads
        // ConfigCst.DEVICE_SERIAL again on every tick.
        mDeviceSerial =  ConfigCst.DEVICE_SERIAL;
        mChannelNo =  ConfigCst.DEVICE_CHANNEL_NO;
        //弹出框
        View verifyLayout = LayoutInflater.from(this).inflate(R.layout.item_edit_view, null);
        EditText editText = verifyLayout.findViewById(R.id.input_id_et);
        // The dialog opens pre-filled with the current code.
        editText.setText(ConfigCst.VERIFY_CODE);
        mVerifyCodeAlertDialog =  new AlertDialog.Builder(this) .setTitle("设备验证码")
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(verifyLayout)
                .setPositiveButton("确定", (dialog, which) -> {
                    String verifyCodeInput = editText.getText().toString().trim();
                    // Input is trimmed first, so whitespace-only input has zero length and counts
                    // as missing.
                    if (verifyCodeInput != null && verifyCodeInput.length() > 0) {
                        ConfigCst.VERIFY_CODE = verifyCodeInput;
                        // The code goes both into ConfigCst, where startPlay reads it, and through
                        // SPUtils under the key VERIFY_CODE.
                        SPUtils.put(getApplication(), "VERIFY_CODE", verifyCodeInput);
                        // Once set, isEncry stays true, so later restarts, including the one after
                        // surface recreation, keep sending the code.
                        isEncry = true;
                        startPlay(isEncry);
                        mVerifyCodeAlertDialog.dismiss();
                    } else {
                        toast("请输入设备验证码");
                        // The dialog's buttons always close it: it is shown again after closing.
                        verifyLayout.post(mVerifyCodeAlertDialog::show);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> mVerifyCodeAlertDialog.dismiss())
                .create();
        // Only the dialog's buttons close it.
        mVerifyCodeAlertDialog.setCanceledOnTouchOutside(false);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // startPlay binds whatever holder is stored here.
                mSurfaceHolder = holder;
                // If video was playing when the surface went away, it is restarted on recreation
                // with the same encryption choice.
                if (isOldPlaying) {
                    startPlay(isEncry);
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Snapshot read by surfaceCreated when the surface comes back.
                isOldPlaying = isPlaying;
            }
        });
        mRxPermissions = new RxPermissions(this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mAnswerBtn.setOnClickListener(v -> {
            // Taps are ignored unless the last polled status is ring.
            if ("ring".equals(mDeviceCallStatus)){
                answer();
            }
        });
        // Hang-up sends its signal whatever the polled status is.
        mHangUpBtn.setOnClickListener(v -> hangUp());
        mRejectBtn.setOnClickListener(v -> {
            if ("ring".equals(mDeviceCallStatus)){
                reject();
            }
        });
    }

    private void startTimerTask() {
        // The thread posts to this handler, so status updates run on the handler's thread.
        mTimerTaskThread = new TimerTaskThread(mCallStatusHandler);
        mTimerTaskThread.start();
    }
    private void stopTimerTask() {
        if (mTimerTaskThread != null) {
            // Only the flag is cleared; the thread is not interrupted, so it may finish a status
            // read and a sleep of up to two seconds before its loop ends. Clearing the reference
            // lets onStart create a fresh thread.
            mTimerTaskThread.isAlive = false;
            mTimerTaskThread = null;
        }
    }

    /**
     * 接听电话
     */
    private void answer() {
        // The same fixed call info is built in answer, hangUp and reject; the three calls differ
        // only in the action string.
        TalkCallInfo talkCallInfo = new TalkCallInfo();
        talkCallInfo.setDeviceSerial(mDeviceSerial);
        talkCallInfo.setRoomNum("102");
        talkCallInfo.setPeriodNumber("1");
        talkCallInfo.setBuildingNumber("1");
        talkCallInfo.setUnitNumber("1");
        talkCallInfo.setFloorNumber("1");
        talkCallInfo.setDevIndex("1");
        talkCallInfo.setUnitType("wall");
        CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(talkCallInfo, "answer", new OnCommonCallBack() {
            @Override
            public void onSuccess() {
                // Playback starts with the current encryption setting; voice talk follows later
                // from onRealPlaySuccess.
                startPlay(isEncry);
                toast("接听成功");
            }

            @Override
            public void onFailed(Exception e) {
                toast(e.getMessage());
            }
        });
    }

    /**
     * 挂断通话
     */
    private void hangUp() {
        TalkCallInfo talkCallInfo = new TalkCallInfo();
        talkCallInfo.setDeviceSerial(mDeviceSerial);
        talkCallInfo.setRoomNum("102");
        talkCallInfo.setPeriodNumber("1");
        talkCallInfo.setBuildingNumber("1");
        talkCallInfo.setUnitNumber("1");
        talkCallInfo.setFloorNumber("1");
        talkCallInfo.setDevIndex("1");
        talkCallInfo.setUnitType("wall");
        CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(talkCallInfo, "hangUp", new OnCommonCallBack() {
            @Override
            public void onSuccess() {
                // stopPlay stops both streams without releasing the players; the next startPlay
                // releases them.
                stopPlay();
                toast("挂断成功");
            }

            @Override
            public void onFailed(Exception e) {
                toast(e.getMessage());
            }
        });
    }

    /**
     * 拒接电话
     */
    private void reject() {
        TalkCallInfo talkCallInfo = new TalkCallInfo();
        talkCallInfo.setDeviceSerial(mDeviceSerial);
        talkCallInfo.setRoomNum("102");
        talkCallInfo.setPeriodNumber("1");
        talkCallInfo.setBuildingNumber("1");
        talkCallInfo.setUnitNumber("1");
        talkCallInfo.setFloorNumber("1");
        talkCallInfo.setDevIndex("1");
        talkCallInfo.setUnitType("wall");
        CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(talkCallInfo, "reject", new OnCommonCallBack() {
            @Override
            public void onSuccess() {
                toast("拒接成功");
                // Only the flag is cleared here; no player is stopped.
                isPlaying=false;
            }
            @Override
            public void onFailed(Exception e) {
                toast(e.getMessage());
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

    }

    private static class TimerTaskThread extends Thread{
        private Handler mHandler;
        /**
         * Written by the main thread through stopTimerTask and read by this loop.
         */
        public volatile boolean isAlive = true;

        public TimerTaskThread(Handler handler){
            mHandler = handler;
        }

        @Override
        public void run() {
            super.run();
            while (isAlive) {
                try {
                    // Writes the activity's static status field.
                    mDeviceCallStatus = CloudOpenSDK.getInstance().getVideoIntercomCallStatus(ConfigCst.DEVICE_SERIAL);
                    LogUtils.deBug("设备的状态： "+mDeviceCallStatus);
                    // Checked again after the blocking status read, so a read that ends after
                    // stopTimerTask posts nothing.
                    if (isAlive) {
                        mHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // About two seconds between polls; an interrupt is logged and does not end the
                    // loop, only the flag does.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * A Handler given only a callback uses the looper of the thread creating it, here the
     * activity's thread, so the UI is touched on that thread. Messages carry no data; each one
     * re-reads the shared status.
     */
    private Handler mCallStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A switch on a String needs it non-null; a message is posted only after a status read
            // returned without throwing.
            switch (mDeviceCallStatus) {
                case "idle":
                    // Idle while playing means the call ended on the device side, so playback
                    // stops; idle while not playing only hides the buttons.
                    if (isPlaying) {
                        toast("对方已挂断");
                        stopPlay();
                    }
                    mHangUpBtn.setVisibility(View.GONE);
                    mAnswerBtn.setVisibility(View.GONE);
                    mRejectBtn.setVisibility(View.GONE);
                    break;
                case "ring":
                    mHangUpBtn.setVisibility(View.GONE);
                    mAnswerBtn.setVisibility(View.VISIBLE);
                    mRejectBtn.setVisibility(View.VISIBLE);
                    break;
                case "onCall":
                    // During a call this screen is not showing, all buttons stay hidden, so only a
                    // playing screen offers hang-up.
                    if (isPlaying) {
                        mHangUpBtn.setVisibility(View.VISIBLE);
                        mAnswerBtn.setVisibility(View.GONE);
                        mRejectBtn.setVisibility(View.GONE);
                    } else {
                        mHangUpBtn.setVisibility(View.GONE);
                        mAnswerBtn.setVisibility(View.GONE);
                        mRejectBtn.setVisibility(View.GONE);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs only while the activity is visible. Each start starts a fresh thread,
        // matched by the stop in onStop.
        startTimerTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimerTask();
    }

    /**
     * 开始播放
     *
     * @param isEncrypt 是否加密
     */
    private void startPlay(boolean isEncrypt) {
        // A new video player and a new talk player are created on every start, after the ones
        // before them are released. Both share the device serial and channel.
        if (mRealPlayer != null) {
            // The talk player is released together with the video player.
            mRealPlayer.release();
            mTalkPlayer.release();
        }
        mRealPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        // Binds the holder stored by surfaceCreated.
        mRealPlayer.setSurfaceHolder(mSurfaceHolder);
        mRealPlayer.setOnRealPlayListener(onRealPlayListener);

        // 双向语音通话
        mTalkPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        mTalkPlayer.setOnVoicTalkListener(onVoiceTalkListener);

        //设置设备验证码
        if (isEncrypt) {
            mRealPlayer.setPlayVerifyCode(ConfigCst.VERIFY_CODE);
            mTalkPlayer.setPlayVerifyCode(ConfigCst.VERIFY_CODE);
        }
        // Sound is closed on both players.
        mRealPlayer.closeSound();
        mTalkPlayer.closeSound();
        //开始预览
        mRealPlayer.startRealPlay();
        // Hidden again by the success or failure callback.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 关闭播放
     */
    private void stopPlay() {
        // Skipped if nothing was ever started; the players stay allocated until released.
        if (mRealPlayer != null) {
            mRealPlayer.stopRealPlay();
            mTalkPlayer.stopVoiceTalk();
            isPlaying=false;
        }
    }


    private CloudVideoPlayer.OnRealPlayListener onRealPlayListener = new CloudVideoPlayer.OnRealPlayListener() {
        @Override
        public void onRealPlaySuccess() {
            isPlaying = true;
            mProgressBar.setVisibility(View.GONE);
            // Voice starts only if RECORD_AUDIO is granted; a denial leaves video running without
            // voice.
            mRxPermissions
                    .requestEach(Manifest.permission.RECORD_AUDIO)
                    .subscribe(
                            permission -> {
                                if (permission.granted) {
                                    mTalkPlayer.startVoiceTalk();
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    toast("语音开启失败，拒绝权限，等待下次询问哦");
                                } else {
                                    toast("语音开启失败，不再弹出询问框，请前往APP应用设置中打开此权限");
                                }
                            });
        }

        @Override
        public void onRealPlayFailed(int code, String errFileId, String errCodeStr, String description) {
            toast(String.format("errorCode：%d, %s", code, errCodeStr));
            mProgressBar.setVisibility(View.GONE);
            // Codes other than these two only produce the toast.
            switch (code) {
                //验证码错误
                case 400035:
                case 400036:
                    // The check keeps a repeated failure from showing the dialog again while it is
                    // open.
                    if (!mVerifyCodeAlertDialog.isShowing()) {
                        mVerifyCodeAlertDialog.show();
                    }
                    break;
            }
        }

        @Override
        public void onStopRealPlaySuccess() {
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up button closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Voice talk results are not reflected in the UI or in isPlaying.
     */
    private CloudVideoPlayer.OnVoiceTalkListener onVoiceTalkListener = new CloudVideoPlayer.OnVoiceTalkListener() {
        @Override
        public void onStartVoiceTalkSuccess() {
        }

        @Override
        public void onVoiceTalkFail(int code, String streamId, String errCodeStr, String description) {
        }

        @Override
        public void onStopVoiceTalkSuccess() {

        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling has already been stopped in onStop; here only the players are released.
        if (mRealPlayer != null) {
            mRealPlayer.release();
        }
        if (mTalkPlayer != null) {
            mTalkPlayer.release();
        }
        if (null != mCallStatusHandler) {
            // A null token removes every pending message and callback, so a status message queued
            // before destroy is never handled.
            mCallStatusHandler.removeCallbacksAndMessages(null);
        }
    }
}
