package com.syrenor.videoplayer.exo;

/** Told when the player's controls are tapped. */
public interface ControlsListener {
    void onControlsTap();
}
