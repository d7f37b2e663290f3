package com.syrenor.videoplayer.ui;

import android.view.View;

/** Callbacks the player controls hand to their host. */
public final class ControlCallbacks {

    private ControlCallbacks() {
    }

    /** Reports a user action of the player for analytics. */
    public interface DottingListener {
        void onDotting(String operate, String type, String status, String action, String extra);
    }

    /** The download button was clicked (after the storage permission was granted). */
    public interface DownloadListener2 {
        void onDownloadClick(View v);
    }

    /** The previous or next button was clicked. */
    public interface PreNextListener {
        void onPreviousClick();

        void onNextClick();
    }
}
