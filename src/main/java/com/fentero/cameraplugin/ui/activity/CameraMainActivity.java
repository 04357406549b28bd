/*
 * Entry menu for the camera screens: it hides the title bar, tints the background, makes the
 * return button close the screen, and gives three buttons click handlers that start
 * RealPlayActivity, BackPlayActivity or VideoTalkActivity. initListeners uses the button fields
 * that initViews binds, so views must be bound before listeners are attached. Data setup asks the
 * user for storage-write and audio-record permissions.
 */
package com.fentero.cameraplugin.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.fentero.cameraplugin.R;
import com.fentero.cameraplugin.base.BaseActivity;
import com.fentero.cameraplugin.ui.activity.backplay.BackPlayActivity;
import com.fentero.cameraplugin.ui.activity.realplay.RealPlayActivity;
import com.fentero.cameraplugin.ui.activity.videotalk.VideoTalkActivity;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class CameraMainActivity extends BaseActivity {
    private Button mRealPlayBtn;
    private Button mBackPlayBtn;
    private Button mVideoTalkBtn;
    private int mFuncChooseType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features can only be requested before content is added, so this call stays ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Fixed opaque light blue, parsed from a hex RGB string, for the background view.
        findViewById(R.id.id_background_view).setBackgroundColor(Color.parseColor("#4dadfe"));
        ImageButton returnBtn = findViewById(R.id.base_title_return_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen only, and nothing is returned to the caller.
                CameraMainActivity.this.finish();
            }
        });
        mRealPlayBtn = findViewById(R.id.btn_real_play);
        mBackPlayBtn = findViewById(R.id.btn_back_play);
        mVideoTalkBtn = findViewById(R.id.btn_video_talk);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Each button starts its target screen with a plain explicit intent that carries no
        // extras.
        mRealPlayBtn.setOnClickListener((v) -> {
            Intent intent = new Intent(this,RealPlayActivity.class);
            startActivity(intent);
        });

        mBackPlayBtn.setOnClickListener((v) -> {
            Intent intent = new Intent(this,BackPlayActivity.class);
            startActivity(intent);
        });

        mVideoTalkBtn.setOnClickListener((v) -> {
            Intent intent = new Intent(this,VideoTalkActivity.class);
            startActivity(intent);
        });

    }

    @Override
    protected void initData() {
        super.initData();

        initPermissions();
    }

    /**
     * 描述：权限管理
     */
    private void initPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEachCombined folds both results into one Permission emission instead of one per
        // permission.
        rxPermissions.requestEachCombined(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
                )
                .subscribe(new Consumer<Permission>() {
                    // The outcome is not acted on, so the buttons work whether or not the
                    // permissions are granted.
                    @Override
                    public void accept(Permission permission) throws Exception {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
