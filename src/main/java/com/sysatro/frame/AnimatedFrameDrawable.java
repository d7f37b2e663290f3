/*
 * Plays a frame sequence as an animated Drawable using two bitmaps: the front one is drawn, and
 * the back one is filled on the logic thread by a task queued through BusyManager. Each frame
 * moves through the state field. draw() swaps the buffers once a decoded frame is due and queues
 * the next decode. The decode task works out when that frame is due and schedules run() for that
 * time, and run() invalidates so draw() swaps again. Every field the drawing thread and the
 * decoding thread both touch is read and written under mLock. The constructor decodes frame 0, so
 * the drawable shows a still image until start() is called.
 */
package com.sysatro.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.sysatro.busy.BusyManager;
import com.sysatro.busy.ScheduledTask;

public class AnimatedFrameDrawable extends Drawable implements Animatable, Runnable {
    /**
     * Allocates a fresh ARGB_8888 bitmap for each request and ignores recycling, so returned
     * bitmaps are simply left to the garbage collector.
     */
    private static BitmapPool DEFAULT_POOL = new BitmapPool() {
        @Override
        public Bitmap createBitmap(int width, int height) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void recycleBitmap(Bitmap bitmap) {

        }
    };

    private final FrameSequence sequence;
    private final FrameSequence.Decoder decoder;

    private final Rect bounds;
    private final Paint paint;

    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private BitmapShader frontShader;
    private BitmapShader backShader;

    /**
     * -1 means stopped; isRunning() is derived from this, and unscheduleSelf resets it.
     */
    private int currentFrame;
    /**
     * Uptime of the last buffer swap; the decode task adds the frame delay to it to get
     * nextFrameTime.
     */
    private long lastSwapTime;
    private final Object mLock = new Object();
    private boolean recycled = false;

    // 1 plays a single loop, 3 uses the loop count of the sequence
    private int loopMode = 3;
    /**
     * Counts passes through the last frame since start() reset it to 0.
     */
    private int loopCount;
    private LoopListener loopListener;
    // 0 idle, 1 frame scheduled for decoding, 2 decoding, 3 decoded and waiting for its display time,
    // 4 ready to be swapped in
    private int state;
    /**
     * Uptime in milliseconds at which the frame decoded into the back bitmap may be swapped in.
     */
    private long nextFrameTime;
    private final BitmapPool bitmapPool;
    private boolean circular;

    public AnimatedFrameDrawable(FrameSequence sequence, BitmapPool bitmapPool) {
        if (sequence == null || bitmapPool == null) {
            throw new IllegalArgumentException();
        }
        this.sequence = sequence;
        this.decoder = sequence.createDecoder();

        int width = sequence.getWidth();
        int height = sequence.getHeight();

        this.bitmapPool = bitmapPool;
        frontBitmap = createPooledBitmap(bitmapPool, width, height);
        backBitmap = createPooledBitmap(bitmapPool, width, height);
        bounds = new Rect(0, 0, width, height);
        paint = new Paint();
        paint.setFilterBitmap(true);

        frontShader = new BitmapShader(frontBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        backShader = new BitmapShader(backBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        /* set to initial stage */
        lastSwapTime = 0;
        currentFrame = -1;

        // The previous-frame argument is -1 because nothing has been decoded into the bitmap yet;
        // this lets the first draw show frame 0 before start().
        decoder.decodeFrame(0, frontBitmap, -1);
    }

    /**
     * Bitmaps larger than the sequence are accepted, because draw() reads only the top-left region
     * given by bounds. A smaller bitmap or another config throws.
     */
    private static Bitmap createPooledBitmap(BitmapPool pool, int width, int height) {
        Bitmap bitmap = pool.createBitmap(width, height);
        if (bitmap.getWidth() < width || bitmap.getHeight() < height || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Invalid bitmap provided");
        }
        return bitmap;
    }

    public AnimatedFrameDrawable(byte[] data) {
        this(FrameSequence.decodeByteArray(data), DEFAULT_POOL);
    }

    private void checkNotRecycled() {
        if (recycled) {
            throw new IllegalStateException("Cannot perform operation on recycled drawable");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the decoder when the drawable is collected.
            decoder.destroy();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // State changes happen under the lock, but drawing happens outside it with whichever
        // bitmap is front after the swap.
        synchronized (mLock) {
            checkNotRecycled();
            // A decoded frame whose display time has come becomes ready to swap
            if (state == 3 && nextFrameTime - SystemClock.uptimeMillis() <= 0) {
                state = 4;
            }

            // Swap the decoded frame in
            if (isRunning() && state == 4) {
                Bitmap tmpBmp = backBitmap;
                backBitmap = frontBitmap;
                frontBitmap = tmpBmp;

                BitmapShader tmpShader = backShader;
                backShader = frontShader;
                frontShader = tmpShader;

                lastSwapTime = SystemClock.uptimeMillis();

                boolean scheduleNext = true;
                // A loop counts when the frame just shown is the last one. With 5 frames and
                // loopMode 3 with a default loop count of 2, the second display of frame 4 makes
                // loopCount 2, so no further decode is queued and loopNotifier is posted instead.
                // A default count of 0 never matches, because loopCount is at least 1 here.
                if (currentFrame == sequence.getFrameCount() - 1) {
                    loopCount++;
                    if (loopMode == 1 && loopCount == 1 || loopMode == 3 && loopCount == sequence.getDefaultLoopCount()) {
                        scheduleNext = false;
                    }
                }
                if (scheduleNext) {
                    scheduleNextFrame();
                } else {
                    // A time of 0 is already in the past, so the listener callback is posted to
                    // run as soon as possible.
                    scheduleSelf(loopNotifier, 0);
                }
            }
        }
        // The shader maps bitmap pixels 1:1 from the canvas origin. The circle is centred at half
        // the bounds' width and height and fits the shorter side.
        if (circular) {
            Rect bound = getBounds();
            paint.setShader(frontShader);
            float w = bound.width();
            float h = bound.height();
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
        } else {
            paint.setShader(null);
            // Scales the sequence-sized source rectangle into the drawable's current bounds.
            canvas.drawBitmap(frontBitmap, bounds, getBounds(), paint);
        }
    }

    /**
     * Called with mLock held. It wraps the frame index: with 5 frames, -1 becomes 0 on start and 4
     * becomes 0 after a full loop.
     */
    private void scheduleNextFrame() {
        state = 1;
        currentFrame = (currentFrame + 1) % sequence.getFrameCount();
        BusyManager.INSTANCE.enqueue(new ScheduledTask.Builder()
                .setRunnable(decodeTask)
                .setTaskType(ScheduledTask.ThreadType.LOGIC)
                .build());
    }

    @Override
    public void run() {
        synchronized (mLock) {
            if (currentFrame >= 0 && state == 3) {
                state = 4;
            } else {
                return;
            }
        }
        invalidateSelf();
    }

    /**
     * Captures the target frame and the back bitmap under the lock, then decodes without holding
     * it so draw() is not blocked. The result is kept only if the state is still 2; stop() resets
     * it to 0, which discards a decode that finishes late.
     */
    private Runnable decodeTask = new Runnable() {
        @Override
        public void run() {
            // run on logic thread
            final int nextFrame;
            final Bitmap bmp;
            synchronized (mLock) {
                if (recycled) {
                    return;
                }
                nextFrame = currentFrame;
                if (nextFrame < 0) {
                    return;
                }
                bmp = backBitmap;
                state = 2;
            }

            long delay = 0;
            // the back bitmap still holds the frame shown two frames earlier
            delay = decoder.decodeFrame(nextFrame, bmp, nextFrame - 2);

            // very short frame durations fall back to 100 ms
            if (delay < 20) delay = 100;

            final long next = delay;

            boolean invalidate = false;
            Bitmap oldBitamp = null;
            // If recycled, the back bitmap is released from the drawable and handed to the pool
            // after the lock is dropped.
            synchronized (mLock) {
                if (recycled) {
                   oldBitamp = backBitmap;
                   backBitmap = null;
                } else if (currentFrame >= 0 && state == 2) {
                    invalidate = true;
                    // A swap at 1000 with a delay of 80 gives 1080. If decoding took longer than
                    // the delay, that time has already passed and the next draw swaps at once.
                    nextFrameTime = next + lastSwapTime;
                    state = 3;
                }
            }

            if (invalidate) {
                scheduleSelf(AnimatedFrameDrawable.this, nextFrameTime);
            }
            if (oldBitamp != null) {
                bitmapPool.recycleBitmap(oldBitamp);
            }
        }
    };

    @Override
    public void start() {
        if (!isRunning()) {
            synchronized (mLock) {
                checkNotRecycled();
                if (state == 1) {
                    return;

                }
                loopCount = 0;
                scheduleNextFrame();
            }
        }
    }

    @Override
    public void stop() {
        if (isRunning()) {
            unscheduleSelf(this); // drawable will be immediately reset
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (mLock) {
            return currentFrame > -1 && !recycled;
        }
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        synchronized (mLock) {
            currentFrame = -1;
            state = 0;
        }
        super.unscheduleSelf(what);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            stop();
        } else if (restart || changed) {
            stop();
            start();
        }
        return changed;
    }

    @Override
    public void setFilterBitmap(boolean filterBitmap) {
        paint.setFilterBitmap(filterBitmap);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return sequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return sequence.getHeight();
    }

    @Override
    public int getOpacity() {
        return sequence.isOpaque() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }


    /**
     * createBitmap must return ARGB_8888 bitmaps at least the requested size, or the constructor
     * throws. recycleBitmap receives the back bitmap when the decode task finds the drawable
     * recycled.
     */
    public interface BitmapPool {
        Bitmap createBitmap(int width, int height);

        void recycleBitmap(Bitmap bitmap);
    }

    public interface LoopListener {
        void onLoopFinished(AnimatedFrameDrawable drawable);
    }

    /**
     * Posted when the loop limit is reached; does nothing if no listener is set.
     */
    private Runnable loopNotifier = new Runnable() {
        @Override
        public void run() {
            if (loopListener != null) {
                loopListener.onLoopFinished(AnimatedFrameDrawable.this);
            }
        }
    };
}
