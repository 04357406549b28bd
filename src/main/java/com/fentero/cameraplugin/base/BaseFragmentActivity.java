package com.fentero.cameraplugin.base;

/**
 * 带Fragment的界面基类，BaseActivity本身即是FragmentActivity
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
