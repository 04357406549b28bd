/*
 * Horizontal ProgressBar used to show download progress; values go straight to setProgress.
 */
package com.example.agent_flutter_app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * @apiNote 下载进度条，显示0-100的百分比
 */
public class FreshDownloadView extends ProgressBar {

    public FreshDownloadView(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute so the view draws a bar,
        // not a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * @apiNote 更新下载进度
     */
    public void upDateProgress(int progress) {
        // ProgressBar clamps the value to 0..max, and max defaults to 100.
        setProgress(progress);
    }
}
