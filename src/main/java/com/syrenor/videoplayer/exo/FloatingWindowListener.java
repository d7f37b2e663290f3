package com.syrenor.videoplayer.exo;

import android.view.View;

/** Told when the player's "play in a floating window" button is clicked. */
public interface FloatingWindowListener {
    void onClickToFloatingW(View v);
}
