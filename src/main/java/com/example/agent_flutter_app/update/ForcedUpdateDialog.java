/*
 * Shows a centered, non-cancelable dialog holding a FreshDownloadView and lets callers push
 * download progress into it through setProgress. The view is inflated and attached during
 * construction, so setProgress can be called any time after the dialog exists.
 */
package com.example.agent_flutter_app.update;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.cslz.fentero.agentbackstage.R;
import com.example.agent_flutter_app.view.FreshDownloadView;

/**
 * @apiNote 版本强制更新进度框
 */
public class ForcedUpdateDialog extends Dialog {

    private Context context = null;
    private FreshDownloadView progressBar = null;

    public ForcedUpdateDialog(@NonNull Context context, @StyleRes int themeResId) {
        // The themeResId argument is not passed on; every instance uses the jtseasondialog style,
        // so the 0 from the one-argument constructor has no effect.
        super(context, R.style.jtseasondialog);
        this.context = context;
        this.init();
    }

    public ForcedUpdateDialog(@NonNull Context context) {
        this(context, 0);
    }

    /**
     * @apiNote 初始化
     */
    private void init() {
        View view = View.inflate(this.context, R.layout.forced_update_dialog, null);
        // If the layout lacks this id, progressBar stays null and setProgress throws.
        this.progressBar = view.findViewById(R.id.forced_update_dialog_progressbar);
        this.addContentView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        //设置弹窗位置
        Window win = this.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.x = 0;
        params.gravity = Gravity.CENTER;
        this.setCancelable(false);
        win.setAttributes(params);
    }

    /**
     * @apiNote 设置下载进度
     */
    public void setProgress(int progress) {
        this.progressBar.upDateProgress(progress);
    }

}
