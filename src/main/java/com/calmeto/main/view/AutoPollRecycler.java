/*
 * Scrolls a RecyclerView nonstop by posting a task every 16 ms that moves it 2 pixels on each
 * axis, and pauses while the user touches it. The task shares two flags with the view: running
 * marks an active scroll loop, and resumeAfterTouch marks that start was called and stop was not.
 * The task holds the view weakly and reposts itself only while both flags are set.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class AutoPollRecycler extends RecyclerView {

    private boolean running;
    private ScrollTask pollTask = new ScrollTask(this);

    /**
     * Stays true through a touch pause so that lifting the finger can restart scrolling; only stop
     * clears it.
     */
    private boolean resumeAfterTouch;

    public AutoPollRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (running) {
            // Stopping first removes any pending post, so repeated start calls never leave two
            // loops running.
            stop();
        }
        resumeAfterTouch = true;
        running = true;
        postDelayed(pollTask, 16);
    }

    public void stop() {
        resumeAfterTouch = false;
        running = false;
        removeCallbacks(pollTask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            // A touch pauses scrolling. Lifting, cancelling or an outside touch resumes it if
            // start has been called and stop has not been called since.
            case MotionEvent.ACTION_DOWN: {
                if (running) {
                    running = false;
                    removeCallbacks(pollTask);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                if (resumeAfterTouch) {
                    start();
                }
                break;
            }
        }
        return super.onTouchEvent(e);
    }

    static class ScrollTask implements Runnable {

        /**
         * The weak reference lets the view be collected while a post is pending; run then does
         * nothing.
         */
        private final WeakReference<AutoPollRecycler> recyclerRef;

        public ScrollTask(AutoPollRecycler recycler) {
            recyclerRef = new WeakReference<>(recycler);
        }

        @Override
        public void run() {
            AutoPollRecycler recycler = recyclerRef.get();
            if (recycler != null && recycler.running && recycler.resumeAfterTouch) {
                recycler.scrollBy(2, 2);
                recycler.postDelayed(
                        recycler.pollTask, 16);
            }
        }
    }
}
