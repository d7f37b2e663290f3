/*
 * Builds the floating window's control overlay in code and hands its buttons out through getters,
 * so the host wires up the clicks itself. The constructor reads the saved size mode and lays out a
 * top row at the top end and a centred middle row inside one FrameLayout. It then turns the resize
 * icon to match the mode. switchSizeMode advances and saves the mode, and updateSizeButton must
 * follow it to turn the icon. setMuted only swaps the mute icon.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import free.speedvpn.video.downloader.R;

/**
 * The floating window's own controls, laid over its PlayerView: close, resize, full screen and
 * mute along the top, rewind, play, pause and forward in the middle. The window size mode (1 small,
 * 2 three quarters, 3 full width) is kept in the player's preferences.
 */
public class PlayerControls {

    /**
     * The constructor reads this key with a default of 1, and switchSizeMode writes it.
     */
    private static final String KEY_SIZE_MODE = "floating_size_mode";

    private final SharedPreferences preferences;
    private final FrameLayout root;
    private final ImageView closeButton;
    private final ImageView resizeButton;
    private final ImageView fullScreenButton;
    private final ImageView muteButton;
    private final ImageView rewindButton;
    private final ImageView forwardButton;
    private final ImageView playView;
    private final ImageView pauseView;
    /**
     * Taken from preferences unchecked. switchSizeMode sends any value of 3 or more to 1 and
     * otherwise adds 1, so a stored 0 becomes 1 on the next switch.
     */
    private int sizeMode;

    public PlayerControls(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
        this.sizeMode = preferences.getInt(KEY_SIZE_MODE, 1);
        // This is 32 dp in pixels, truncated; at density 2.75 it gives 88 px for every button.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);

        root = new FrameLayout(context);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        // The order of the addButton calls is the left-to-right order of the buttons in each row.
        closeButton = addButton(context, top, R.drawable.svg_icon_close_b, size);
        resizeButton = addButton(context, top, R.drawable.abc_menu_forward_selector_d, size);
        fullScreenButton = addButton(context, top, R.drawable.abc_common_next_d, size);
        muteButton = addButton(context, top, R.drawable.web_video_volume, size);
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(LinearLayout.HORIZONTAL);
        middle.setGravity(Gravity.CENTER);
        rewindButton = addButton(context, middle, R.drawable.abc_slide_forward, size);
        // Rewind reuses the forward drawable, mirrored horizontally.
        rewindButton.setRotationY(180f);
        playView = addButton(context, middle, R.drawable.svg_icon_play_arrow, size);
        pauseView = addButton(context, middle, R.drawable.svg_icon_pause, size);
        forwardButton = addButton(context, middle, R.drawable.abc_slide_forward, size);
        root.addView(middle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Turns the resize icon for the mode restored from preferences above.
        updateSizeButton();
    }

    private static ImageView addButton(Context context, LinearLayout parent, int icon, int size) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        parent.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * The root carries no layout params of its own; the host decides where it sits over the
     * player.
     */
    public View getView() {
        return root;
    }

    /** A tap on the video shows the controls, or hides them when they are shown. */
    public void onPlayerViewClick() {
        // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
        root.setVisibility(root.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public ImageView getResizeButton() {
        return resizeButton;
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }

    public ImageView getMuteButton() {
        return muteButton;
    }

    public ImageView getRewindButton() {
        return rewindButton;
    }

    public ImageView getForwardButton() {
        return forwardButton;
    }

    public ImageView getPlayView() {
        return playView;
    }

    public ImageView getPauseView() {
        return pauseView;
    }

    public void setMuted(boolean muted) {
        // Only the icon changes here; the player's volume is left to the caller.
        muteButton.setImageResource(muted ? R.drawable.web_video_mute : R.drawable.web_video_volume);
    }

    public int getSizeMode() {
        return sizeMode;
    }

    /** Small, three quarters, full width, then small again; the choice is saved. */
    public void switchSizeMode() {
        sizeMode = sizeMode >= 3 ? 1 : sizeMode + 1;
        // apply writes the preference in the background. The icon is not turned here, so callers
        // follow this with updateSizeButton.
        preferences.edit().putInt(KEY_SIZE_MODE, sizeMode).apply();
    }

    /** The resize icon points inwards once the window has its largest size. */
    public void updateSizeButton() {
        // Only mode 3 gets 180 degrees; modes 1 and 2 share the unrotated icon.
        resizeButton.setRotation(sizeMode == 3 ? 180f : 0f);
    }
}
