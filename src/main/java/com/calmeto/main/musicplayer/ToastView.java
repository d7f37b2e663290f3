/*
 * A FrameLayout that inflates the playlist toast layout as its only child and offers setters for
 * that layout's message text, icon, text size and text color.
 */
package com.calmeto.main.musicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

public final class ToastView extends FrameLayout {

    private TextView toastText;
    private ImageView toastIcon;

    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        init(context);
    }

    public ToastView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        init(context);
    }

    public ToastView(Context context, AttributeSet attributeset, int i, int j) {
        super(context, attributeset, i, j);
        init(context);
    }

    /**
     * Every constructor calls this, so the text and icon views are found before any setter can
     * run, whether the view is made in code or from XML.
     */
    private void init(Context context) {
        addView(View.inflate(context, R.layout.toast_hint_playlist, null));
        toastText = findViewById(R.id.tv_title_toast_playlist);
        toastIcon = findViewById(R.id.iv_icon_toast_playlist);
    }

    public void setText(String s) {
        toastText.setText(s);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setIcon(int i) {
        toastIcon.setImageResource(i);
    }

    /**
     * TextView treats this value as scaled pixels (sp).
     */
    public void setTextSize(int i) {
        toastText.setTextSize(i);
    }

    public void setTextColor(int i) {
        toastText.setTextColor(i);
    }
}
