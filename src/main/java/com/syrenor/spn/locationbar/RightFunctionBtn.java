/*
 * Location-bar compound view that inflates a layout holding an icon button and a download button,
 * and shows or hides them by mode. setMode stores a new mode and restyles the children through
 * updateModeViews, while onClick hands the current mode to the single registered ClickListener, so
 * the caller decides what a click means. setIsAudio only changes the download button's label.
 */
package com.syrenor.spn.locationbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

public class RightFunctionBtn extends RelativeLayout implements View.OnClickListener {

    public enum ButtonMode {
        MODE_UNKNOWN,
        MODE_STOP,
        MODE_REFRESH,
        MODE_VIDEO_DOWNLOAD
    }

    public interface ClickListener {
        public void onButtonClick(ButtonMode mode);
    }

    private ImageView iconButton;
    private View downloadVideoButton;
    private TextView downloadVideoText;
    private ImageView downloadVideoImage;

    /**
     * Starts as MODE_UNKNOWN so the setMode call at the end of init differs from it and the views
     * get configured.
     */
    private volatile ButtonMode mode = ButtonMode.MODE_UNKNOWN;

    private ClickListener listener;

    public RightFunctionBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Children are looked up only after inflating into this view; the casts assume the layout
        // gives those ids an ImageView and a TextView.
        inflate(getContext(), R.layout.urlbar_rightfunc, this);

        iconButton = (ImageView) findViewById(R.id.icon_btn);
        downloadVideoButton = findViewById(R.id.download_video_btn);
        downloadVideoText = (TextView) findViewById(R.id.download_video_btn_txt);
        downloadVideoImage = (ImageView) findViewById(R.id.download_video_btn_img);

        iconButton.setOnClickListener(this);
        downloadVideoButton.setOnClickListener(this);

        setMode(ButtonMode.MODE_STOP);
    }

    public ClickListener getListener() {
        return listener;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public ButtonMode getMode() {
        return mode;
    }

    public void setMode(ButtonMode mode) {
        // Repeating the current mode is a no-op, so callers can set it on every page event without
        // restyling the views.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        updateModeViews();
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // Both buttons report the same current mode; clicks from any other view are ignored, as
        // are all clicks while no listener is set.
        if (v == iconButton) {
            listener.onButtonClick(mode);
        } else if (v == downloadVideoButton) {
            listener.onButtonClick(mode);
        }
    }

    private void updateModeViews() {
        switch (mode) {
            case MODE_STOP:
                iconButton.setImageResource(R.drawable.abc_searchbar_stop_d);
                downloadVideoButton.setVisibility(GONE);
                iconButton.setVisibility(VISIBLE);
                return;

            case MODE_REFRESH:
                iconButton.setImageResource(R.drawable.abc_search_refresh_d);
                downloadVideoButton.setVisibility(GONE);
                iconButton.setVisibility(VISIBLE);
                return;

            // MODE_UNKNOWN and MODE_VIDEO_DOWNLOAD change nothing, so the views keep whatever the
            // previous mode left.
            default:
                break;
        }
    }

    /**
     * true picks the audio label and false the video label; the text is read from string resources
     * on each call.
     */
    public void setIsAudio(boolean value) {
        if (value) {
            downloadVideoText.setText(getContext().getResources().getString(R.string.download_audio));
        } else {
            downloadVideoText.setText(getContext().getResources().getString(R.string.download_video));
        }
    }
}
