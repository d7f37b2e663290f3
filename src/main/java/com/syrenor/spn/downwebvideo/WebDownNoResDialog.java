/*
 * Shows a centered dialog, stretched to the screen width, telling the user that no downloadable
 * resource was found. onCreate inflates dialog_webdown_nores, sizes the window and then wires the
 * views in setupViews. Tapping the backdrop or the get button dismisses the dialog.
 */
package com.syrenor.spn.downwebvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

/**
 * 资源嗅探
 * 弹出框 没有探测到资源
 */
public class WebDownNoResDialog extends Dialog {

    private TextView reportTextView;
    private TextView getTextView;

    private Context mContext;

    public WebDownNoResDialog(Context context) {
        super(context, R.style.dialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webdown_nores);
        Window window = getWindow();
        // The layout params are read, changed and written back after setContentView, so the width
        // fills the screen while the height follows the content.
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // This must follow setContentView, because findViewById in setupViews needs the inflated
        // layout.
        setupViews();
    }

    private void setupViews() {
        //根布局  点击关闭
        findViewById(R.id.rootview).setOnClickListener(v -> dismiss());
        //内容区域，拦截一下点击事件，防止点击接着向外扩展
        findViewById(R.id.inner_rootview).setOnClickListener(v -> {});

        reportTextView = (TextView) findViewById(R.id.report_tv);
        getTextView = (TextView) findViewById(R.id.get_tv);

        reportTextView.setOnClickListener(v -> {
            //REPORT

        });
        getTextView.setOnClickListener(v -> dismiss());
    }
}
