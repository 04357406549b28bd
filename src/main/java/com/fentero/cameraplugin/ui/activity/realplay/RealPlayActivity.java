/*
 * Shows live video for the device serial and channel from ConfigCst on a SurfaceView through a
 * CloudVideoPlayer from CloudOpenSDK. Playback follows the surface: it starts when the surface is
 * created and stops when it is destroyed. The player is created once, reused, and released in
 * onDestroy. When playback fails with either of two verification-code error codes, a dialog asks
 * for the code, saves it to ConfigCst and SPUtils and restarts playback with it. isEncry then
 * stays true, so later surfaces also pass the code.
 */
package com.fentero.cameraplugin.ui.activity.realplay;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fentero.cameraplugin.R;
import com.fentero.cameraplugin.base.BaseActivity;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.util.SPUtils;

/**
 * 实时预览
 */
public class RealPlayActivity extends BaseActivity {

    private SurfaceView mSurfaceView;
    /**
     * Set in surfaceCreated and handed to the player on every startPlay.
     */
    private SurfaceHolder mSurfaceHolder;
    ProgressBar mProgressBar;
    private String mDeviceSerial;
    private int mChannelNo;
    private boolean isEncry;//是否加密
    AlertDialog mVerifyCodeAlertDialog;
    private CloudVideoPlayer mRealPlayer;//播放器

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_real_play;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Shows the up arrow; a tap reaches onOptionsItemSelected as android.R.id.home and
        // finishes the activity.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.func_real_play);
        mSurfaceView = findViewById(R.id.realplay_id_surface_v);
        mProgressBar = findViewById(R.id.realplay_id_pb);
        // Read once at creation; later changes to ConfigCst do not affect this screen.
        mDeviceSerial = ConfigCst.DEVICE_SERIAL;
        mChannelNo = ConfigCst.DEVICE_CHANNEL_NO;
        //弹出框
        View verifyLayout = LayoutInflater.from(this).inflate(R.layout.item_edit_view, null);
        EditText editText = verifyLayout.findViewById(R.id.input_id_et);
        // The dialog opens prefilled with the current code.
        editText.setText(ConfigCst.VERIFY_CODE);
        mVerifyCodeAlertDialog = new AlertDialog.Builder(this).setTitle("设备验证码")
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(verifyLayout)
                .setPositiveButton("确定", (dialog, which) -> {
                    String verifyCodeInput = editText.getText().toString().trim();
                    // Input is trimmed, so only spaces counts as blank.
                    if (verifyCodeInput.length() > 0) {
                        ConfigCst.VERIFY_CODE = verifyCodeInput;
                        // Saved under the "VERIFY_CODE" key that FlutterPluginJumpToAct reads
                        // before initializing the SDK, so later launches start with this code.
                        SPUtils.put(getApplication(), "VERIFY_CODE", verifyCodeInput);
                        isEncry = true;
                        // Restarts on the existing player, now with the entered code.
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
        // Only touches outside are blocked; the buttons still close the dialog.
        mVerifyCodeAlertDialog.setCanceledOnTouchOutside(false);
        // 界面可见时预览，surface销毁时停止
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                // Runs on every surface creation, passing the code only if one was entered
                // earlier.
                startPlay(isEncry);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops but keeps the player, which the next surfaceCreated reuses.
                stopPlay();
            }
        });
    }

    /**
     * 开始播放
     *
     * @param isEncrypt 是否加密
     */
    private void startPlay(boolean isEncrypt) {
        // Created on the first play and reused; the listener is attached only once.
        if (mRealPlayer == null) {
            mRealPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
            mRealPlayer.setOnRealPlayListener(onRealPlayListener);
        }
        // Set on every call because a recreated surface has a new holder.
        mRealPlayer.setSurfaceHolder(mSurfaceHolder);
        //设置设备验证码
        if (isEncrypt) {
            mRealPlayer.setPlayVerifyCode(ConfigCst.VERIFY_CODE);
        }
        //开始预览
        mRealPlayer.startRealPlay();
        // Shown until the listener reports success or failure.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 关闭播放
     */
    private void stopPlay() {
        if (mRealPlayer != null) {
            mRealPlayer.stopRealPlay();
        }
    }

    /**
     * A field initializer, so it is set when the activity is constructed, before initViews can
     * call startPlay.
     */
    private CloudVideoPlayer.OnRealPlayListener onRealPlayListener = new CloudVideoPlayer.OnRealPlayListener() {
        @Override
        public void onRealPlaySuccess() {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onRealPlayFailed(int code, String errFileId, String errCodeStr, String description) {
            // Every failure shows its code and error text, then hides the progress bar.
            toast(String.format("errorCode：%d, %s", code, errCodeStr));
            mProgressBar.setVisibility(View.GONE);
            switch (code) {
                //验证码错误
                case 400035:
                case 400036:
                    // For the two verification-code errors the dialog opens unless it is already
                    // open; other codes end with the toast only.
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
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if no surface was ever created, so there is nothing to release.
        if (mRealPlayer != null) {
            mRealPlayer.release();
        }
    }
}
