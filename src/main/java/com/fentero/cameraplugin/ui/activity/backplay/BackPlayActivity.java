/*
 * Plays back recorded video of one camera channel, either a file stored on the device or one in
 * cloud storage, on a SurfaceView. When the surface is first created, BackPlayFragment is shown in
 * the container. The OnBackPlayFileSelected callbacks store the chosen file and its kind, then
 * start playback. startBackPlay builds a fresh player each time and registers a listener whose
 * callbacks set the shared flags isPlayOpenStatus and isSoundOpenStatus and the control views;
 * stopBackPlay resets them. A verify-code dialog, opened by two specific failure codes, saves the
 * entered code and retries with encryption on.
 */
package com.fentero.cameraplugin.ui.activity.backplay;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fentero.cameraplugin.R;
import com.fentero.cameraplugin.base.BaseFragmentActivity;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.fentero.cameraplugin.util.FragmentUtils;
import com.hikvision.cloud.sdk.util.SPUtils;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.widget.CheckTextButton;

/**
 * Description  回放视频信息和播放
 */
public class BackPlayActivity extends BaseFragmentActivity implements OnBackPlayFileSelected {
    // 回放器
    private CloudVideoPlayer mBackPlayer;
    // surface
    private SurfaceView mBackPlayerSv;
    // holder是否首次created
    private boolean isHolderFirstCreated = true;
    // 是否在播放
    private boolean isPlayOpenStatus;
    // 是否播放声音
    private boolean isSoundOpenStatus;
    // 视频是否加密
    private boolean isEncry;
    // 设备序列号
    private String mDeviceSerial;
    // 摄像头通道号
    private int mChannelNo;
    // 验证码弹框
    private AlertDialog mVerifyCodeAlertDialog;
    // 进度条
    private ProgressBar mProgressBar;
    // 播放控制栏区域
    private LinearLayout mPlayerControlLl;
    // 停止播放按钮
    private ImageView mPlayerStopBtn;
    // 播放声音按钮
    private ImageView mPlayerSoundBtn;
    // 全屏按钮
    private CheckTextButton mPlayerFullScreenBtn;
    // 播放回放按钮
    private RelativeLayout mPlayerPlayLargeBtn;
    // 播放区域
    private RelativeLayout mPlayerAreaRl;
    // fragment容器
    private FrameLayout mFrgmentCt;
    // 设备存储文件
    private EZDeviceRecordFile mEZDeviceRecordile;
    // 云端存储文件
    private EZCloudRecordFile mEZCloudRecordFile;
    // 是否设备录像
    private boolean isDeviceRecord;
    // 是否重现播放
    private boolean isOldPlaying;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_back_play;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The home/up button enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.func_back_play);

        mBackPlayerSv = findViewById(R.id.backplay_id_surface_v);
        mProgressBar = findViewById(R.id.backplay_id_pb);
        mPlayerPlayLargeBtn = findViewById(R.id.player_play_btn);
        mPlayerAreaRl = findViewById(R.id.backplay_player_area);
        mFrgmentCt = findViewById(R.id.fragment_containter);
        mPlayerControlLl = findViewById(R.id.play_control_bar);
        // 控制键
        mPlayerStopBtn = findViewById(R.id.play_stop_btn);
        mPlayerSoundBtn = findViewById(R.id.play_sound_btn);
        mPlayerFullScreenBtn = findViewById(R.id.fullscreen_button);
        // Full screen is not offered on this screen, so its button is hidden from the start.
        mPlayerFullScreenBtn.setVisibility(View.GONE);
        // 验证码输入框
        View view = LayoutInflater.from(this).inflate(R.layout.item_edit_view, null);
        final EditText et = view.findViewById(R.id.input_id_et);
        // The input is prefilled with the code currently held in ConfigCst, so a stored code only
        // needs confirming.
        et.setText(ConfigCst.VERIFY_CODE);
        mVerifyCodeAlertDialog = new AlertDialog.Builder(this).setTitle("设备验证码")
                .setIcon(R.mipmap.ic_launcher_round).setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Empty input keeps the dialog open with a hint (the buttons always close it, so
                    // it is shown again). Nothing is saved and playback is not retried.
                    String editString = et.getText().toString().trim();
                    if (editString == null || editString.length() <= 0) {
                        toast("请输入设备验证码");
                        view.post(mVerifyCodeAlertDialog::show);
                        return;
                    }
                    // Updating the static code matters because startBackPlay reads
                    // ConfigCst.VERIFY_CODE, not the dialog. The code is also persisted under the
                    // key "VERIFY_CODE".
                    ConfigCst.VERIFY_CODE = editString;
                    SPUtils.put(getApplication(),"VERIFY_CODE",editString);
                    // isEncry stays true from here on, so later file selections, replays and
                    // surface re-creation also send the code.
                    isEncry = true;
                    // Retries with whichever kind of file was chosen last; if none was chosen,
                    // startBackPlay returns without doing anything.
                    if(isDeviceRecord){
                        startBackPlay(isEncry,mEZDeviceRecordile,null);
                    }else{
                        startBackPlay(isEncry,null,mEZCloudRecordFile);
                    }
                    mVerifyCodeAlertDialog.dismiss();
                }).setNegativeButton("取消", (dialog, which) -> mVerifyCodeAlertDialog.dismiss()).create();
        // Taps outside the dialog do not close it; only its buttons dismiss it.
        mVerifyCodeAlertDialog.setCanceledOnTouchOutside(false);
        // Serial and channel are read once here and reused for the fragment and for every player
        // created in startBackPlay.
        mDeviceSerial = ConfigCst.DEVICE_SERIAL;
        mChannelNo = ConfigCst.DEVICE_CHANNEL_NO;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mBackPlayerSv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Only the first surface creation adds the fragment. Later creations, such as when
                // the surface is rebuilt after being destroyed, restore playback only if it was
                // running at destruction.
                if (isHolderFirstCreated) { // 首次创建添加BackPlayFragment
                    isHolderFirstCreated = false;
                    BackPlayFragment fragment = BackPlayFragment.newInstance(mDeviceSerial, mChannelNo, 0L);
                    FragmentUtils.showFragment(getSupportFragmentManager(), fragment,
                            R.id.fragment_containter);
                } else if (isOldPlaying) { // 曾经是开启状态的，状态重现
                    if (isDeviceRecord) {
                        startBackPlay(isEncry, mEZDeviceRecordile, null);
                    } else {
                        startBackPlay(isEncry, null, mEZCloudRecordFile);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The playing state must be saved before stopBackPlay, which sets isPlayOpenStatus
                // to false; in the other order isOldPlaying would always be false and playback
                // would never resume.
                isOldPlaying = isPlayOpenStatus;
                stopBackPlay();
            }
        });
        //大播放按钮
        mPlayerPlayLargeBtn.setOnClickListener((view)-> {
            // Replays the last chosen file with the current encryption setting. Before any file is
            // chosen, startBackPlay returns early and the button stays visible.
            if(isDeviceRecord){
                startBackPlay(isEncry,mEZDeviceRecordile,null);
            }else{
                startBackPlay(isEncry,null,mEZCloudRecordFile);
            }
        });
        //surface点击事件，用于控制播放控制栏的显示与隐藏
        mBackPlayerSv.setOnClickListener((view)-> {
                    // Tapping the video toggles the control bar, but only while playback is on.
                    if(!isPlayOpenStatus){//没播放时不响应
                        return;
                    }
                    if(mPlayerControlLl.getVisibility()==View.VISIBLE){
                        mPlayerControlLl.setVisibility(View.GONE);
                    }else{
                        mPlayerControlLl.setVisibility(View.VISIBLE);
                    }

                });
        //停止按钮
        mPlayerStopBtn.setOnClickListener((view)-> {
                    // Acts as a play/stop toggle. In the start branch the flag is set to true at
                    // once, before onBackPlaySuccess confirms playback.
                    if(isPlayOpenStatus){
                        stopBackPlay();
                        isPlayOpenStatus=false;
                    }else{
                        if(isDeviceRecord){
                            startBackPlay(isEncry,mEZDeviceRecordile,null);
                        }else{
                            startBackPlay(isEncry,null,mEZCloudRecordFile);
                        }
                        isPlayOpenStatus=true;
                    }

                });
        //声音按钮
        mPlayerSoundBtn.setOnClickListener((view)-> {
                    // State and icon change only when the SDK call returns true. On false the flag
                    // is kept and a failure toast is shown.
                    if(!isPlayOpenStatus){//没播放时不响应
                        return;
                    }
                    String toastMsg;
                    if(isSoundOpenStatus){//声音开启时
                        if(mBackPlayer.closeSound()){
                            isSoundOpenStatus=false;
                            toastMsg="声音关闭成功";
                            mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
                        }else{
                            toastMsg="声音关闭失败";
                        }
                    }else{//声音关闭时
                        if(mBackPlayer.openSound()){
                            isSoundOpenStatus=true;
                            toastMsg="声音开启成功";
                            mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);
                        }else{
                            toastMsg="声音开启失败";
                        }
                    }
                    Toast.makeText(this,toastMsg,Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * 开启回放
     */
    private void startBackPlay(boolean isEncry, EZDeviceRecordFile record1, EZCloudRecordFile record2) {
        // With no file given, for example before any selection, nothing is shown or created.
        if (record1 == null&&record2==null) {
            return;
        }
        mPlayerPlayLargeBtn.setVisibility(View.GONE);
        // 创建播放器
        if (mBackPlayer != null) {
            // The previous player is released before a new one is created, so only one player
            // instance is held at a time.
            mBackPlayer.release();
        }
        mBackPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
        mBackPlayer.setSurfaceHolder(mBackPlayerSv.getHolder());
        // The verify code is set only for encrypted playback; otherwise the player is started
        // without one.
        if (isEncry) {
            mBackPlayer.setPlayVerifyCode(ConfigCst.VERIFY_CODE);
        }
        mBackPlayer.setOnBackPlayListener(new CloudVideoPlayer.OnBackPlayListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
            }

            @Override
            public void onBackPlaySuccess() {
                // Every successful start opens sound and marks both flags, so playback always
                // begins with sound on and the sound icon matching.
                isPlayOpenStatus=true;
                isSoundOpenStatus=true;
                mBackPlayer.openSound();
                mProgressBar.setVisibility(View.GONE);
                mPlayerStopBtn.setBackgroundResource(R.drawable.player_stop_selector);
                mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);

            }

            @Override
            public void onBackPlayFailed(int errorCode, String moduleCode, String errorCode2, String errorDesc) {
                // Both the numeric code and the SDK's string code are shown to the user.
                toast(String.format("errorCode：%d, %s", errorCode, errorCode2));
                // Failure resets the controls to the idle state and shows the large play button
                // again.
                stopBackPlay();
                // Only these two error codes open the verify-code dialog, whose confirm button
                // stores the code and retries with isEncry true. The isShowing check avoids
                // reopening a dialog that is already visible.
                if(errorCode==400035||errorCode==400036) {
                    if (!mVerifyCodeAlertDialog.isShowing()) {
                        mVerifyCodeAlertDialog.show();
                    }
                }
            }

            //播放停止时
            @Override
            public void onStopBackPlaySuccess() {

            }

        });
        // The progress bar stays visible until the success or failure callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // When both files are passed, the device file wins; callers here always pass exactly one.
        if(record1!=null) {
            mBackPlayer.startPlayback(record1);
        }else{
            mBackPlayer.startPlayback(record2);
        }
    }


    /**
     * 设置倍速播放
     */
    private boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        // Passes the rate to the current player and returns the SDK's result. mBackPlayer must
        // already have been created by startBackPlay.
        return mBackPlayer.setPlaybackRate(rate);
    }

    /**
     * 停止播放
     */
    private void stopBackPlay() {
        // Flags are cleared first. The player calls are guarded, so this can run before any
        // playback started, for example when the surface is destroyed early.
        isPlayOpenStatus=false;
        isSoundOpenStatus=false;
        if (mBackPlayer != null) {
            mBackPlayer.closeSound();
            mBackPlayer.stopPlayback();
        }
        // Resets the controls to idle: play icon, sound-off icon, no progress, hidden control bar
        // and the large play button shown.
        mPlayerStopBtn.setBackgroundResource(R.drawable.player_play_selector);
        mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
        mProgressBar.setVisibility(View.GONE);
        mPlayerControlLl.setVisibility(View.GONE);
        mPlayerPlayLargeBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 设备存储文件被选中
     */
    @Override
    public void onLocalBackFileSelected(EZDeviceRecordFile deviceRecordFile) {
        // Playback is stopped before switching files. startBackPlay also releases the old player.
        if(isPlayOpenStatus){//如果正在播放，则停止播放
            stopBackPlay();
        }
        // The file and its kind are kept so the replay paths (large button, stop toggle, dialog,
        // surface re-creation) can start it again.
        mEZDeviceRecordile=deviceRecordFile;
        isDeviceRecord = true;
        // Uses the current isEncry, so once a code has been entered in the dialog, later files are
        // played with it.
        startBackPlay(this.isEncry, deviceRecordFile,null);
    }

    /**
     * 云端存储文件被选中
     */
    @Override
    public void onCloudBackFileSelected(EZCloudRecordFile cloudRecordFile) {
        if(isPlayOpenStatus){//如果正在播放，则停止播放
            stopBackPlay();
        }
        mEZCloudRecordFile=cloudRecordFile;
        isDeviceRecord = false;
        startBackPlay(isEncry, null,cloudRecordFile);

    }
    /**
     * 切换查询日期时调用
     */
    @Override
    public void onSelectOtherDay() {
        // Only playback is stopped; the stored file is kept, so the large play button replays the
        // previously selected file.
        stopBackPlay();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // The up arrow closes the activity; other menu items go to the default handling.
       switch (item.getItemId()) {
            case  android.R.id.home:
                finish();
                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the most recently created player is released here.
        // Each start released the one before it.
        if (mBackPlayer != null)
            mBackPlayer.release();
    }


}
