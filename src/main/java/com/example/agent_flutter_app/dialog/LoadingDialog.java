/*
 * Builds a loading dialog with a fixed loading message, centered over an undimmed background;
 * callers make a Builder with a context, call create, then show and later dismiss the returned
 * dialog themselves.
 */
package com.example.agent_flutter_app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cslz.fentero.agentbackstage.R;

public class LoadingDialog extends Dialog{
    public LoadingDialog(Context context, int style) {
        super(context, style);
    }

    public LoadingDialog(Context context) {
        super(context);
    }


    public static class Builder {
        private Context context = null;//上下文
        private LoadingDialog dialog = null;//弹窗

        private TextView tv;//文本控件

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call inflates a new view and replaces the dialog field, so the Builder keeps only
         * the most recent dialog.
         */
        public LoadingDialog create() {
            //设置弹窗背景黑色透明
            context.getResources();
            dialog = new LoadingDialog(context, R.style.jtseasondialog);
            View view = View.inflate(context, R.layout.load, null);
            //找到layout页面文本控件。
            tv = view.findViewById(R.id.tv);
            // The load layout must contain a TextView with id tv, or this line throws a
            // NullPointerException.
            tv.setText("正在加载数据");//设置弹窗标题
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //设置弹窗位置
            Window win = dialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.x = 0;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.0f;//设置背景不置灰
            // With cancel disabled, neither the back key nor an outside touch closes it; only code
            // calling dismiss does.
            dialog.setCancelable(false);

            win.setAttributes(params);

            return dialog;
        }
    }




}
