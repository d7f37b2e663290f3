/*
 * Thin location-bar progress strip that animates on its own timer rather than tracking the
 * reported page progress exactly. setProgress starts the animation, after which every onDraw
 * advances a fraction by elapsed time times speed, paints a rectangle that wide and posts a redraw
 * message to ProgressHandler, so drawing repeats while started is set. A progress of 100 posts a
 * finish message that fills the bar and, 150 ms later, a hide message that resets it. The bar must
 * first be made visible with showProgress, since setProgress and setDelayFinish return early
 * otherwise.
 */
package com.syrenor.spn.locationbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.syrenor.base.AppLog;

import java.lang.ref.WeakReference;

/**
 *方框内 進度條
 */
public final class UrlProgressBar extends View {

    public static final UrlProgressBar.Companion Companion = new UrlProgressBar.Companion((DefaultConstructorMarker) null);

    private Paint paint;
    private boolean started;
    private int measuredWidth;
    private int measuredHeight;
    private int progress;
    private long lastUpdateTime;
    private float progressFraction;
    /**
     * Fraction of the width gained per second; at 0.16 the bar reaches 95% after about six
     * seconds.
     */
    private float speed = 0.16F;
    private boolean paused;
    private UrlProgressBar.ProgressHandler handler;

    public UrlProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public int getCurrentProgress() {
        return this.progress;
    }

    public boolean isFinished() {
        // Both 0 (never started, or reset) and 100 count as finished.
        return this.progress == 100 || this.progress == 0;
    }

    private void invalidateView() {
        this.invalidate();
    }

    private void init() {
        this.handler = new UrlProgressBar.ProgressHandler(this);
        Paint paint = new Paint();

        paint.setColor((int) 0xFF08B96D);

        this.paint = paint;
        this.setVisibility(INVISIBLE);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken only for that one measure mode; otherwise the previous value, initially
        // 0, is reported again.
        if (MeasureSpec.getMode(widthMeasureSpec) == 1073741824) {
            this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        this.measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(this.measuredWidth, this.measuredHeight);
    }

    protected void onDraw( Canvas canvas) {
        super.onDraw(canvas);

        float tmp = 0;
        if (!this.started) {

        } else {
            long currentTime = System.currentTimeMillis();
            long deltaTime = currentTime - this.lastUpdateTime;
            if (!this.paused) {
                // Elapsed time scaled by speed: 100 ms at 0.16 gives a step of 0.016 of the width.
                float value = (float) deltaTime * this.speed / 1000;
                if (value < 1 && this.progressFraction < 0.95f && this.progressFraction + value < 1) {
                    if (this.lastUpdateTime != 0L) {
                        tmp = value;
                    }

                    this.progressFraction += tmp;
                } else if ((double) this.progressFraction != 1.0D) {
                    this.progressFraction = 0.95F;
                }
            }

            // A pause only skips the advance on the next frame, because the flag is cleared on
            // every draw.
            this.paused = false;
            // hold at 95% until the page finishes
            if (this.progressFraction >= 0.95F && this.progressFraction < 1) {
                tmp = 0.95F;
            } else {
                tmp = this.progressFraction >= 1 ? 1 : this.progressFraction;
            }

            this.progressFraction = tmp;
            // Stamping after each frame makes the next delta cover only one frame gap.
            this.lastUpdateTime = System.currentTimeMillis();
            int progressPX = (int) (this.progressFraction * (float) this.getWidth());
            float left = 0.0F;
            byte top = 0;
            float right = (float) progressPX;
            float bottom = (float) this.getHeight();

            assert this.paint != null;

            canvas.drawRect(left, (float) top, right, bottom, paint);

            if (handler != null) {
                // Message 3 only invalidates, so drawing loops once per frame while started;
                // hideProgress ends the loop by clearing started through reset.
                handler.sendEmptyMessage(3);
            }
        }


    }

    public void onPause() {
        this.paused = true;
    }

    public void onResume() {
        this.paused = false;
    }

    private void finishProgress() {
        // Only here does the fraction become 1.0, which passes the clamps in onDraw and draws the
        // full width.
        this.progressFraction = 1.0F;
        this.invalidate();
        // Hide 150 ms later so the full bar stays visible briefly.
        this.scheduleMessage(1, 150);
    }

    private void hideProgress() {
        AppLog.d("progress", "onHidden mIsStarted = false");
        this.reset();

        assert this.handler != null;

        handler.removeMessages(1);
    }

    public void reset() {
        // GONE makes later setProgress and setDelayFinish calls return early until showProgress
        // makes the bar visible again.
        this.setVisibility(GONE);
        this.progress = 0;
        this.progressFraction = 0.0F;
        this.lastUpdateTime = 0L;
        this.speed = 0.16F;
        this.started = false;
        AppLog.d("progress", "onHidden mIsStarted = false");
    }

    public void setLastProgress(int progress) {
        this.progress = progress;
    }

    public void showProgress() {
        this.progressFraction = 0.0F;
        this.speed = 0.16F;
        this.started = false;
        this.setVisibility(VISIBLE);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setProgress(int progress) {
        if (this.getVisibility() != 0) {

        } else {
            this.progress = progress;
            boolean shouldStart = progress != 0;
            AppLog.d("UrlProgressBar", "progress: " + progress + " mIsStarted: " + this.started);
            // Progress 0 hides the bar as INVISIBLE, which also blocks further calls here until
            // showProgress.
            if (!shouldStart) {
                if (this.getVisibility() != INVISIBLE) {
                    this.setVisibility(INVISIBLE);
                }
            } else if (progress >= 100) {
                this.started = true;
                this.scheduleMessage(2, 0);
            } else if (progress > 0 && !this.started) {
                this.started = true;
                this.lastUpdateTime = System.currentTimeMillis();

                assert this.handler != null;

                this.handler.sendEmptyMessage(3);
            }


        }
    }

    public void setDelayFinish(int delayMills) {
        if (this.getVisibility() != 0) {

        } else {
            // Raising progress to at least 85 starts the animation if it has not begun; message 4
            // later calls setProgress(100).
            this.setProgress(Math.max(this.progress, 85));
            this.scheduleMessage(4, delayMills);


        }
    }

    /**
     * Cancels pending messages 1, 2 and 4 before posting, so at most one hide, finish or delayed
     * finish waits at a time; redraw messages 3 are left alone.
     */
    private void scheduleMessage(int what, int delayMills) {
        UrlProgressBar.ProgressHandler currentHandler;
        currentHandler = this.handler;
        if (this.handler != null) {
            currentHandler.removeMessages(1);

        }

        currentHandler = this.handler;
        if (this.handler != null) {
            currentHandler.removeMessages(2);

        }

        currentHandler = this.handler;
        if (this.handler != null) {
            currentHandler.removeMessages(4);

        }

        currentHandler = this.handler;
        if (delayMills > 0) {
            if (this.handler != null) {
                currentHandler.sendEmptyMessageDelayed(what, delayMills);
            }

        } else {
            if (this.handler != null) {
                currentHandler.sendEmptyMessage(what);
            }

        }
    }

    private static final class ProgressHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the bar reachable; messages arriving after it
         * is collected are dropped.
         */
        private WeakReference<UrlProgressBar> barRef;

        public void handleMessage(Message msg) {

            UrlProgressBar bar = this.barRef.get();

            if (bar != null) {
                switch (msg.what) {
                    case 1:
                        UrlProgressBar.onHideMessage(bar);
                        break;
                    case 2:
                        UrlProgressBar.onFinishMessage(bar);
                        break;
                    case 3:
                        UrlProgressBar.onRedrawMessage(bar);
                        break;
                    case 4:
                        bar.setProgress(100);
                }
            }

        }

        public ProgressHandler( UrlProgressBar parent) {
            this.barRef = new WeakReference(parent);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();

        }
    }

    public static final void onHideMessage(UrlProgressBar bar) {
        bar.hideProgress();
    }

    public static final void onFinishMessage(UrlProgressBar bar) {
        bar.finishProgress();
    }

    public static final void onRedrawMessage(UrlProgressBar bar) {
        bar.invalidateView();
    }
}
