/*
 * Template for screens: onCreate sets the subclass's layout, then calls initViews, initListeners
 * and initData in that order. Subclasses override only the hooks they need, and can show short
 * toasts.
 */
package com.fentero.cameraplugin.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

/**
 * 界面基类：设置布局，依次初始化控件、监听和数据
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so findViewById calls in initViews find their views.
        setContentView(getLayoutRes());
        initViews();
        initListeners();
        initData();
    }

    /**
     * 布局资源
     */
    protected abstract int getLayoutRes();

    /**
     * The three hooks are empty, so overriding them is optional.
     */
    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    protected void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
