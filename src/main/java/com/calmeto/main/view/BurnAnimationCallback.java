package com.calmeto.main.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of an animation once and reports its start and its end.
 */
public class BurnAnimationCallback extends AnimationDrawable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finished = this::onAnimationFinished;
    private int totalDuration;

    public BurnAnimationCallback(AnimationDrawable source) {
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
            totalDuration += source.getDuration(i);
        }
        setOneShot(true);
    }

    @Override
    public void start() {
        super.start();
        onAnimationStart();
        handler.removeCallbacks(finished);
        handler.postDelayed(finished, totalDuration);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(finished);
        super.stop();
    }

    public void onAnimationStart() {
    }

    /** Runs once the last frame has had its time. */
    public void onAnimationFinished() {
    }
}
