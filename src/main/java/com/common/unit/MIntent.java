package com.common.unit;

import android.content.Intent;
import android.net.Uri;

/**
 * An Intent the app made itself, so an activity can tell its own intents from the system's.
 */
public class MIntent extends Intent {
    public MIntent() {
        super();
    }

    public MIntent(Intent intent) {
        super(intent);
    }

    public MIntent(String action, Uri uri) {
        super(action, uri);
    }
}
