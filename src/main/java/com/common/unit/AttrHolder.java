package com.common.unit;

import free.speedvpn.video.downloader.R;

/**
 * Stands for the app's R: the resources this package looks up.
 */
public final class AttrHolder {
    public static final class layout {
        public static final int toast_layout = R.layout.toast_layout;
    }

    public static final class id {
        public static final int txt_toast = R.id.txt_toast;
    }

    public static final class xml {
        public static final int remote_config_defaults = R.xml.remote_config_defaults;
    }

    public static final class ControlViewAttrs {
        public static final int[] GoogleControlView = R.styleable.GoogleControlView;
        public static final int GoogleControlView_gone = R.styleable.GoogleControlView_gone;
    }
}
