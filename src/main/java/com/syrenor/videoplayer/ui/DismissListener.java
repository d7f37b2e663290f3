package com.syrenor.videoplayer.ui;

/** Told when a popup of the player closes. */
public interface DismissListener {
    void onDismiss();
}
