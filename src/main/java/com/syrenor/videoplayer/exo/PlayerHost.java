package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * The screen or service a PlayerView lives in (its Context). The player views ask it whether they
 * play in the floating window, whether the video is a local file, for its external controls and
 * seek bar, and hand it the window drags, back buttons and permission-guarded actions. Hosts that
 * are no floating window keep the defaults.
 */
public interface PlayerHost {

    /** The seek bar the host shows outside the player, or null. */
    SeekBar getSeekBar();

    /** Runs onSuccess once the host holds what targetStr needs (e.g. the storage permission). */
    void runWithPermission(Context context, Runnable onSuccess, String targetStr);

    void onClickToFloatingW(View v);

    default boolean isFloatingWindow() {
        return false;
    }

    default boolean isLocalFile() {
        return false;
    }

    /** The host's own controls drawn over the player (the floating window's), or null. */
    default PlayerControls getControls() {
        return null;
    }

    default void bindBackButton(ImageView imageView) {
    }

    /** A drag of the player from (firstX, firstY) to (lastX, lastY), in screen pixels. */
    default boolean moveWindow(float firstX, float firstY, float lastX, float lastY) {
        return false;
    }

    default void onWindowDragEnd() {
    }

    default boolean isLocked() {
        return false;
    }

    default boolean isInSeekArea(float x, float y, float lastX, float lastY) {
        return false;
    }

    default PlayerController getController() {
        return null;
    }

    default boolean isPrepared() {
        return false;
    }

    default void hideControls() {
    }

    default void loadThumbnail(ImageView imageView) {
    }
}
