/*
 * Draws a trim bar for a video: a dimmed band with a clear window between two draggable handles,
 * plus a playhead line that glides across the window. setData supplies a time range and selection,
 * and onMeasure supplies the width; whichever comes last lets init map times to pixels, size the
 * view and build the paints and the nine-patch handle. Touch events move either handle or the
 * whole window within the width limits and report each step to SelectionListener in pixels.
 * setPlayPos turns a playback fraction into a chain of ValueAnimator legs that move the line at a
 * fixed pixels-per-time speed, placed ahead by deltaGreater.
 */
package com.calmeto.main.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.Logger;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;

public class VideoCutView extends View {
    /**
     * Tells which part of the selection a gesture moved; it is reported with every onRangeChanged
     * call.
     */
    public enum DragMode {
        MOVE(1, "整体移动"),//整体移动
        DRAG_LEFT(2, "左把手移动"),//左把手移动
        DRAG_RIGHT(3, "右把手移动");//右把手移动

        private DragMode(int id, String name) {
            this.id = id;
            this.name = name;
        }

        private int id;
        private String name;

    }

    /**
     * Callbacks from touch handling, with positions in pixels from the view's left edge.
     * onLeftLimitReached fires when a drag would shrink the window below the minimum width, and
     * onRightLimitReached when it would grow past the maximum.
     */
    public interface SelectionListener {
        void onRangeChanged(float totalWidth, float left, float right, DragMode dragMode);

        void onLeftLimitReached();

        void onRightLimitReached();

        void onDragStart();

        void onDragEnd();
    }

    private NinePatch dragHandleNinePatch;
    private Paint linePaint, bgPaint, clearPaint;
    private Rect clearRect, bgRect;
    /**
     * height stays 0 until init succeeds, so the view measures to zero height until then.
     */
    private int width, height = 0;
    /**
     * Pixel edges of the selection window; both are -1 until init maps the selected times.
     */
    private int drawLeft = -1, drawRight = -1;
    /**
     * Playhead x in pixels; -1 hides it, and onDraw also hides it outside the window's inner
     * edges.
     */
    private int drawLinePos = -1;
    private SelectionListener listener;
    private float touchDownX;
    private boolean draggingLeft = false, draggingRight = false;
    private boolean touchingHandle = false, dragged = false;
    /**
     * dragHandleWidth is half the handle bitmap's width; touchTolerance widens each touch zone by
     * 10 dp on both sides.
     */
    private int dragHandleWidth, dragHandleHalfWidth, touchTolerance;
    private int padding = 8;
    /**
     * Times in the caller's units: rangeStart and rangeEnd span the full width, and selectStart
     * and selectEnd give the initial window.
     */
    private long selectStart, selectEnd, rangeStart = -1, rangeEnd = -1;
    private float minSelectDuration, maxSelectDuration;
    /**
     * Pixel limits for the window width; a value of 0 or less turns the matching check off in
     * onTouchEvent.
     */
    private int minSelectWidth, maxSelectWidth;
    private float moveDelta;
    private boolean sizeResolved = false;

    private boolean initialized = false;
    /**
     * refreshPosSpeedMsPerPx is pixels per time unit, the width divided by the range length;
     * animatePosition divides pixel distances by it to get durations.
     */
    private float refreshPosSpeedMsPerPx, duration;
    private int dragHandleHeight;

    public VideoCutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public VideoCutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only the first positive width is kept; later measures reuse it, so a resize does not
        // remap the selection.
        if (widthSize > 0 && !sizeResolved) {
            refreshWidth(widthSize);
            sizeResolved = true;
        }
        // The height comes from the field, not from the spec: 0 before init, then the handle
        // height plus padding.
        setMeasuredDimension(widthSize, height);
    }

    private void init() {
        Logger.d("mtest", "videoCutView init   width: " + width + " ");
        // With no width no pixel can be mapped; setData and the first measure both call here, so
        // whichever runs second completes the setup.
        if (width <= 0) {
            return;
        }
        // Setup runs only when the selection lies inside a non-negative range; otherwise the view
        // stays uninitialized and onDraw draws nothing.
        if (this.selectStart >= rangeStart && this.selectEnd <= rangeEnd && rangeStart >= 0 && rangeEnd >= 0) {
            dragHandleHeight = DensityUtil.dpToPx(DvbApplication.getContext(), 48f);
            height = dragHandleHeight + padding * 2;
            // Example: width 1000, duration 10000 and minSelectDuration 1000 give minSelectWidth
            // 100.
            minSelectWidth = (int) (width * minSelectDuration / duration);
            maxSelectWidth = (int) (width * maxSelectDuration / duration);
            Logger.d("mtest", " minSelectWidth :" + minSelectWidth);


            // Example: range 0..10000, selection 2000..5000 and width 1000 give drawLeft 200 and
            // drawRight 500.
            drawLeft = (int) ((selectStart - rangeStart) * 1.0f / (rangeEnd - rangeStart) * width);
            drawRight = (int) ((selectEnd - rangeStart) * 1.0f / (rangeEnd - rangeStart) * width);

            // In the same example 1000 / 10000 gives 0.1 px per unit, and deltaGreater starts at
            // 0.1 * 1000 = 100 px, the lead used until recordSeekTimestamp measures one.
            refreshPosSpeedMsPerPx = width * 1.0f / (rangeEnd - rangeStart);
            deltaGreater = refreshPosSpeedMsPerPx * 1000;
            Logger.d("mtest", "refresh drawLeft: " + drawLeft + "  drawRight: " + drawRight +
                    "  width: " + width + "  height: " + height + "  refreshPosSpeedMsPerPx: " + refreshPosSpeedMsPerPx +
                    "  deltaGreater: " + deltaGreater);
            touchTolerance = DensityUtil.dpToPx(DvbApplication.getContext(), 10);
            Bitmap bgSelBmp = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.video_cut_drag);
            // Without a nine-patch chunk the handle width stays 0 and onDraw draws no handles.
            if (bgSelBmp != null && bgSelBmp.getNinePatchChunk() != null) {
                dragHandleNinePatch = new NinePatch(bgSelBmp, bgSelBmp.getNinePatchChunk(), null);
                dragHandleWidth = bgSelBmp.getWidth() / 2;
                dragHandleHalfWidth = dragHandleWidth / 2;

                Log.d("mtest", dragHandleNinePatch + "   dragHandleWidth: " + dragHandleWidth
                        + "  bgSelBmp.height: " + bgSelBmp.getHeight());
            }
            bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor("#991A1A1A"));
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);

            clearPaint = new Paint();
            clearPaint.setStyle(Paint.Style.FILL);
            // CLEAR erases the pixels of the saved layer, cutting the window out of the dimmed
            // band.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint.setAntiAlias(true);

            linePaint = new Paint();
            linePaint.setColor(Color.parseColor("#ffff00"));
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setStrokeWidth(DensityUtil.dpToPx(DvbApplication.getContext(), 2));
            linePaint.setAntiAlias(true);

            // The band is inset by padding at top and bottom, so the handles stand taller than it.
            bgRect = new Rect(0, padding, width, height - padding);
            clearRect = new Rect(drawLeft, 0, drawRight, height);
            initialized = true;
            // Asks for a new measure so onMeasure applies the new height.
            requestLayout();
            Log.d("mtest", "init over");
        }
    }

    private void refreshWidth(int widthSize) {
        this.width = widthSize;

        Log.d("mtest", "refresh  widthSize: " + widthSize + "  hasInit: "
                + initialized);
        // Once setup is done it is not repeated here; setData calls init directly to remap new
        // values.
        if (!initialized) {
            init();
        }

    }

    private ValueAnimator posAnimator;
    private float percentLast = -1;
    private float curPos = -1;

    /**
     * Places the line straight at the fraction of the window without animating; values outside
     * 0..1 hide it.
     */
    public void setPlayPosOld(float percent) {
        if (percent < 0 || percent > 1) {
            drawLinePos = -1;
            return;
        }
        if (percent == percentLast) {
            return;
        }
        percentLast = percent;
        drawLinePos = (int) ((drawRight - drawLeft) * percent + drawLeft);
        invalidate();


    }

    /**
     * 此变量控制计算 线的运动位置
     */
    private float visualPos;
    //用来记录 开始seek的时间戳-----------start
    private ArrayList<Long> positionTimestamps = new ArrayList<>();
    /**
     * Once true, deltaGreater stays fixed and no more timestamps are recorded.
     */
    private boolean deltaCalculated = false;
    /**
     * Pixels the line is placed ahead of the reported position; init sets it and
     * calculateDeltaDistance may replace it once.
     */
    private float deltaGreater = 0;
    //用来记录 开始seek的时间戳-----------end

    private boolean isAnimating = false;

    /**
     * 播放进度的设置  动画初始位置的计算
     *
     * @param percent 播放进度0~1
     */
    public void setPlayPos(float percent) {
        Logger.d("mtest", " setPlayPos percent: " + percent + " percentLast: " + percentLast
        );
        // A value outside 0..1 hides the line; percentLast is left unchanged.
        if (percent < 0 || percent > 1) {
            drawLinePos = -1;
            return;
        }
        // A repeated fraction is ignored, so only changes are timed as updates.
        if (percent == percentLast) {
            return;
        }
        percentLast = percent;
        recordSeekTimestamp();//记录最近几次seek的时间戳
        // Example: window 200..500 and 0.9 give curPos 470.
        curPos = (int) ((drawRight - drawLeft) * percent + drawLeft);//计算当前代表的移动位置


        visualPos = curPos + deltaGreater;//计算应达到的移动位置(大约)
        // With deltaGreater 100 the target is 570, past drawRight, so it wraps to 570 - 500 + 200
        // = 270.
        if (visualPos > drawRight) {//如果超过了ui的右侧就变成从左侧 重新开始绘画
            visualPos = visualPos - drawRight + drawLeft;
        }

        Logger.d("mtest", " setPlayPos percent: " + percent + " drawLeft: " + drawLeft
                + "  drawRight: " + drawRight + "  curPos: " + curPos + "  drawLinePos: " + drawLinePos
                + "  visualPos: " + visualPos + "  isAnimating: " + isAnimating
        );
        // If the line was hidden while a chain was marked as running, the flag is dropped so this
        // call can start a fresh animation.
        if (drawLinePos == -1 && isAnimating) {
            isAnimating = false;
        }
        // A running chain reads visualPos each time a leg ends, so updating visualPos above is
        // enough.
        if (isAnimating) {//动画过程中 都不更新ui
            return;
        }


        // The line starts from the window's left edge when it is hidden (-1) or left of that edge.
        if (drawLinePos < drawLeft) {
            drawLinePos = drawLeft;
        }
        if (percent == 0) {
            drawLinePos = drawLeft;
            invalidate();
            return;
        }
        // The line never animates backwards; if the target is not ahead of it, it restarts from
        // the left edge.
        if (drawLinePos >= visualPos) {
            drawLinePos = drawLeft;
        }
        animatePosition(drawLinePos, visualPos);

    }

    private void recordSeekTimestamp() {
        if (deltaCalculated) {//计算了delta 之后永远只使用delta计算进度条  不再需要记录
            return;
        }
        if (positionTimestamps == null) {
            positionTimestamps = new ArrayList<>();
        }
        long tt = System.currentTimeMillis();
        if (positionTimestamps.size() > 0) {
            long delta = tt - positionTimestamps.get(positionTimestamps.size() - 1);

            // A gap over 5 s, or a clock step backwards, drops the history, so only a steady run
            // of updates is sampled.
            if (delta > 5000 || delta < 0) {//超过5s 信任这次操作 全部清空
                positionTimestamps.clear();

            } else if (delta == 0) {
                // A second call in the same millisecond is ignored.
                return;
            }
            // With six stamps stored, the new stamp is not added and an estimate is attempted
            // instead.
            if (positionTimestamps.size() >= 6) {//已有6次记录 5个间隔 用来计算
                float interval = averageSeekInterval();
                calculateDeltaDistance(interval, refreshPosSpeedMsPerPx);
                return;
            }
        }
        positionTimestamps.add(tt);//加上最新的时间戳记录
    }

    private void calculateDeltaDistance(float seekInterval, float refreshPosSpeedMsPerPx) {
        // Example: an interval of 200 at 0.1 px per unit gives 20 px. A result of 0 or less,
        // including the -1 failure value, or above 1000 px leaves deltaGreater unchanged and
        // sampling continues.
        float delta = seekInterval * refreshPosSpeedMsPerPx;
        if (delta <= 0 || delta > 1000) {
            return;
        }
        deltaGreater = delta;
        Logger.d("mtest", "calculateDeltaDistance  deltaGreater: " + deltaGreater);
        deltaCalculated = true;
    }


    /**
     * 获取最近记录的seek间隔的平均值
     */
    private float averageSeekInterval() {
        // Walks from the oldest stamp. A distance over 5000 or a negative one from the anchor
        // restarts the sum at that stamp; a positive sum over at least two measured steps is
        // required, otherwise -1 is returned.
        if (positionTimestamps != null && positionTimestamps.size() >= 6) {
            long last = -1;
            int sum = 0, l = 0;
            for (int i = 0; i < positionTimestamps.size(); i++) {//从最远的开始处理,第一个不加入
                if (last == -1) {
                    last = positionTimestamps.get(i);
                } else {
                    long delta = positionTimestamps.get(i) - last;
                    if (delta > 5000 || delta < 0) {//超过5s 信任这次操作 全部清空
                        last = positionTimestamps.get(i);
                        sum = 0;
                        l = 0;
                    } else {
                        sum += delta;
                        l++;
                    }
                }
            }
            if (sum > 0 && l >= 2) {
                return sum * 1.0f / l;
            }
        }
        return -1;
    }

    private void animatePosition(float start, float end) {
        float delta = end - start;
        // Only forward motion is animated; a zero or negative distance ends the chain.
        if (delta <= 0) {
            isAnimating = false;
            return;
        }
        // The duration keeps the line at the time-based speed: 100 px at 0.1 px per unit takes
        // 1000 ms.
        long duration = (long) (delta / refreshPosSpeedMsPerPx);
        if (duration <= 0) {
            isAnimating = false;
            return;
        }
        isAnimating = true;

        // Only one animator runs at a time; any earlier one is cancelled first.
        if (posAnimator != null) {
            posAnimator.cancel();
            posAnimator = null;
        }
        posAnimator = ValueAnimator.ofFloat(start, end);

        posAnimator.setInterpolator(new LinearInterpolator());
        posAnimator.setRepeatCount(0);
        // end is captured so the update can tell when this leg is over.
        posAnimator.addUpdateListener(animation -> onPlayAnimationUpdate(end, animation));
        posAnimator.setDuration(duration);
        posAnimator.start();

    }

    private void onPlayAnimationUpdate(float end, ValueAnimator animation) {
        float maybeDrawLinePos = (float) animation.getAnimatedValue();
        // The view redraws only after the line has moved more than one pixel, which limits
        // invalidations.
        if (maybeDrawLinePos - drawLinePos > 1) {
            drawLinePos = (int) maybeDrawLinePos;
            invalidate();
        }
        if (maybeDrawLinePos >= end) {
            // visualPos moved further ahead while this leg ran, so the chain continues toward it.
            if (maybeDrawLinePos < visualPos) {
                posAnimator.cancel();
                posAnimator = null;
                animatePosition(maybeDrawLinePos, visualPos);
            } else if (maybeDrawLinePos > visualPos) {
                posAnimator.cancel();
                posAnimator = null;
                if (maybeDrawLinePos == drawRight) {
                    drawLinePos = drawLeft;
                    if (drawLinePos == visualPos) {
                        isAnimating = false;
                    } else {
                        animatePosition(drawLinePos, visualPos);
                    }
                } else {
                    animatePosition(maybeDrawLinePos, drawRight);
                }

            } else {
                // The line has reached visualPos exactly, so the chain stops.
                posAnimator.cancel();
                posAnimator = null;
                isAnimating = false;
                Logger.d("mtest", " animationPlayProgress   isAnimating = false");
            }
        }
    }

    /**
     * Called on every applied drag step so the line does not keep animating over old bounds;
     * isAnimating is cleared only when an animator existed.
     */
    public void stopPosAnim() {
        if (posAnimator != null) {
            posAnimator.cancel();
            posAnimator = null;
            isAnimating = false;
            Logger.d("mtest", " stopPosAnim   isAnimating = false");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!initialized) {
            return;
        }
        // Drawing into an offscreen layer limits the CLEAR paint to this view's pixels, so the
        // window shows whatever lies behind the view.
        int saveCount = canvas.saveLayer(0, 0, width, height, null);
        canvas.drawRect(bgRect, bgPaint);
        // The cleared area stops half a handle inside each edge, so the band runs under the
        // handles.
        clearRect.set(drawLeft + dragHandleHalfWidth, 0, drawRight - dragHandleHalfWidth, height);
        canvas.drawRect(clearRect, clearPaint);
        // The line is drawn only inside that cleared area; -1 or 0 hides it.
        if (drawLinePos > 0 && drawLinePos > drawLeft + dragHandleHalfWidth
                && drawLinePos < drawRight - dragHandleHalfWidth) {
            canvas.drawLine(drawLinePos, 0, drawLinePos, height, linePaint);
        }
        if (dragHandleNinePatch == null) {
            return;
        }
        // The nine-patch is stretched over the whole selection, drawing both handles in one call.
        clearRect.set(drawLeft, 0, drawRight, height);
        dragHandleNinePatch.draw(canvas, clearRect);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The target is chosen once, on DOWN; the drag flags stay set until UP or CANCEL
            // resets them.
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                touchDownX = event.getX();
                // 判断触摸的是哪个区域
                detectDragTarget(touchDownX);
                if (listener != null && touchingHandle) {
                    listener.onDragStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchingHandle) {
                    // Moving left. moveDelta is measured from the previous event, because
                    // touchDownX is reset after each applied step.
                    if (event.getX() - touchDownX < 0) {
                        moveDelta = event.getX() - touchDownX;
                        if (draggingLeft) {
                            // Growing past the maximum only notifies the listener; the handle
                            // still moves.
                            if (maxSelectWidth > 0 && drawRight - (moveDelta + drawLeft) > maxSelectWidth) {
                                if (listener != null) {
                                    listener.onRightLimitReached();
                                }
                            }
                            // The left edge is clamped at 0.
                            if (drawLeft == 0) {
                                return true;
                            }
                            if (drawLeft + moveDelta < 0) {
                                moveDelta = -drawLeft;
                            }
                            if (moveDelta == 0) {
                                return true;
                            }
                            drawLeft = (int) (drawLeft + moveDelta);
                        } else if (draggingRight) {
                            // When a minimum is set and the step would shrink the window below it,
                            // the step is refused and the listener notified.
                            if (minSelectWidth > 0) {
                                if (drawRight + moveDelta - drawLeft < minSelectWidth) {
                                    if (listener != null) {
                                        listener.onLeftLimitReached();
                                    }
                                } else {
                                    drawRight = (int) (drawRight + moveDelta);
                                }
                            } else {
                                // With no minimum, the window keeps room for two handle widths.
                                if (drawRight + moveDelta - drawLeft < 2 * dragHandleWidth) {
                                    moveDelta = drawLeft + 2 * dragHandleWidth - drawRight;
                                }
                                if (moveDelta == 0) {
                                    return true;
                                }
                                drawRight = (int) (drawRight + moveDelta);
                            }
                        } else {//整体滑动
                            // Moving the whole window stops at the left edge, so its width never
                            // changes.
                            if (drawLeft == 0) {
                                return true;
                            }
                            if (drawLeft + moveDelta < 0) {
                                moveDelta = -drawLeft;
                            }
                            if (moveDelta == 0) {
                                return true;
                            }
                            drawLeft = (int) (drawLeft + moveDelta);
                            drawRight = (int) (drawRight + moveDelta);
                        }
                    } else {//向右滑
                        // Moving right mirrors the left branch: the left handle obeys the minimum,
                        // while the right handle and the whole window stop at width.
                        moveDelta = event.getX() - touchDownX;
                        if (draggingLeft) {
                            if (minSelectWidth > 0) {
                                if (drawRight - (drawLeft + moveDelta) < minSelectWidth) {
                                    if (listener != null) {
                                        listener.onLeftLimitReached();
                                    }
                                } else {
                                    drawLeft = (int) (drawLeft + moveDelta);
                                }
                            } else {
                                if (drawRight - (drawLeft + moveDelta) < 2 * dragHandleWidth) {
                                    moveDelta = drawRight - 2 * dragHandleWidth - drawLeft;
                                }
                                if (moveDelta == 0) {
                                    return true;
                                }
                                drawLeft = (int) (drawLeft + moveDelta);
                            }
                        } else if (draggingRight) {
                            if (maxSelectWidth > 0 && drawRight + moveDelta - drawLeft > maxSelectWidth) {
                                if (listener != null) {
                                    listener.onRightLimitReached();
                                }
                            }
                            if (drawRight == width) {
                                return true;
                            }
                            if (drawRight + moveDelta > width) {
                                moveDelta = width - drawRight;
                            }
                            if (moveDelta == 0) {
                                return true;
                            }
                            drawRight = (int) (drawRight + moveDelta);
                        } else {//整体滑动
                            if (drawRight == width) {
                                return true;
                            }
                            if (drawRight + moveDelta > width) {
                                moveDelta = width - drawRight;
                            }
                            if (moveDelta == 0) {
                                return true;
                            }
                            drawLeft = (int) (drawLeft + moveDelta);
                            drawRight = (int) (drawRight + moveDelta);
                        }
                    }
                    // After any applied step: hide the playhead, redraw, take this x as the new
                    // reference and report the new edges.
                    drawLinePos = -1;
                    invalidate();
                    touchDownX = event.getX();
                    if (listener != null) {
                        DragMode dragMode = draggingLeft ? DragMode.DRAG_LEFT : (draggingRight ?
                                DragMode.DRAG_RIGHT : DragMode.MOVE);
                        listener.onRangeChanged(width, drawLeft, drawRight, dragMode);
                    }
                    dragged = true;
                    stopPosAnim();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onDragEnd is sent only when the gesture actually moved something.
                if (listener != null && touchingHandle && dragged) {
                    listener.onDragEnd();
                }
                resetDragState();
                break;
        }
        return true;
    }

    private void detectDragTarget(float x) {
        // Zones are tested left handle first, so when the zones overlap on a narrow window the
        // left handle wins. Example: drawLeft 200, handle 20 and tolerance 30 give a left zone of
        // 170..250. A touch between the handles sets no dragging flag, which MOVE treats as a
        // whole-window move.
        if (x > drawLeft - touchTolerance && x < drawLeft + dragHandleWidth + touchTolerance) {
            // 判断是不是点击了左把手
            draggingLeft = true;
            touchingHandle = true;
        } else if (x > drawRight - dragHandleWidth - touchTolerance && x < drawRight + touchTolerance) {
            //判断是不是点击了右把手
            draggingRight = true;
            touchingHandle = true;
        } else if (x > drawLeft - touchTolerance
                && x < drawRight + touchTolerance) {
            //判断是否在左右把手之间的范围
            touchingHandle = true;
        } else {
            // Outside every zone, MOVE events are ignored until the next DOWN.
            touchingHandle = false;
        }
    }

    /**
     * Must run after each gesture, because detectDragTarget only ever sets the dragging flags and
     * never clears them.
     */
    private void resetDragState() {
        draggingLeft = false;
        draggingRight = false;
        touchingHandle = false;
        dragged = false;
        moveDelta = 0;
    }

    public void setData(long rangeStart, long rangeEnd, long selectStart,
                        long selectEnd, float duration,
                        float minSelectDuration, float maxSelectDuration, SelectionListener listener) {
        // Invalid durations are ignored without notice, keeping any earlier data.
        // maxSelectDuration is not checked; 0 or less disables the maximum.
        if (duration <= 0 || minSelectDuration <= 0 || minSelectDuration > duration) {
            return;
        }
        this.duration = duration;
        this.minSelectDuration = minSelectDuration;
        this.maxSelectDuration = maxSelectDuration;
        this.listener = listener;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        Log.d("mtest", "videoCutView setData   ");
        // Maps the times to pixels now if the view is already measured; otherwise the first
        // measure does it.
        init();
    }

    /**
     * The getters return pixels; dividing an edge by getTotalWidth gives its fraction of the
     * range.
     */
    public float getTotalWidth() {
        return width;
    }

    public float getDragLeftPos() {
        return drawLeft;
    }

    public float getDragRightPos() {
        return drawRight;
    }
}
