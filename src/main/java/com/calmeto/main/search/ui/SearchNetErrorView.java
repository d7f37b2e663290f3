/*
 * Builds a retry prompt inside a container the caller supplies: the constructor inflates the
 * layout, fills in the message and button text, styles the button and routes its clicks to the
 * given listener. showLayout and hideLayout then toggle the visibility of the inflated root.
 */
package com.calmeto.main.search.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.unit.ui.DrawableUtil;
import com.common.unit.ui.ResUtils;

import free.speedvpn.video.downloader.R;

/**
 * 搜索联网请求出错时的提示页面
 */
public class SearchNetErrorView {

    private ViewGroup container;
    private Context context;
    private View.OnClickListener retryListener;

    private TextView retryView;
    private TextView messageView;
    private View rootLayout;

    public SearchNetErrorView(Context context, ViewGroup container, View.OnClickListener retryListener) {
        this.container = container;
        this.context = context;
        this.retryListener = retryListener;
        init();
    }

    private void init() {
        // With no container nothing is inflated, the views stay null, and showLayout and
        // hideLayout do nothing.
        if (container == null) return;
        // Passing the container as parent attaches the inflated views to it, which is why the
        // lookups below search the container.
        LayoutInflater.from(context).inflate(R.layout.view_search_net_error, container);
        messageView = container.findViewById(R.id.tvMsg);
        retryView = container.findViewById(R.id.tvBtn);
        rootLayout = container.findViewById(R.id.rlRoot);
        retryView.setText(ResUtils.getString(context, R.string.retry));
        messageView.setText(ResUtils.getString(context, R.string.retry_desc));

        // Rounded button background built by DrawableUtil with a red color.
        GradientDrawable drawable = DrawableUtil.createRoundDrawable(context, 4.0F, "", "#ff0000", 1);
        retryView.setBackground(drawable);

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button does nothing instead of failing.
                if (retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
    }

    public void showLayout() {
        if (rootLayout == null) return;
        rootLayout.setVisibility(View.VISIBLE);
    }

    public void hideLayout() {
        if (rootLayout == null) return;
        rootLayout.setVisibility(View.GONE);
    }


}
