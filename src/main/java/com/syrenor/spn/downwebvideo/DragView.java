/*
 * The constructors read the screen size, less the status bar, as the drag bounds used when no
 * parent container is set, and onMeasure caches the view's own size. onTouchEvent turns moves past
 * 10 pixels into layout calls that shift the view, and it reports the new bounds to the
 * DragCallback. Drawing and touch dispatch stay off until setFinalShow(true). In debug mode
 * setFinalShow changes nothing.
 */
package com.syrenor.spn.downwebvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;
import com.google.android.exoplayer2.util.Log;
import com.common.unit.ui.DensityUtil;

/**
 * ImageView that draws and takes touches only after setFinalShow(true). A drag moves it inside its
 * parent container.
 */
public class DragView extends ImageView {

    /**
     * Reset on each press and set once a move passes the threshold, so after the finger lifts
     * isDragged tells a drag from a tap.
     */
    private boolean dragged = false;
    private float downX;
    private float downY;
    private DragCallback callback;
    private int screenWidth;
    private int screenHeight;
    private Context context;

    private View parentContainer;

    /**
     * Measured size, kept so each drag step lays the view out at the same width and height.
     */
    private int width;

    private int height;

    public boolean isDragged() {
        return dragged;
    }

    public interface DragCallback {
        void onDrag(int l, int t, int r, int b, ViewGroup parent);
    }

    public void setCallback(DragCallback callback) {
        this.callback = callback;
    }

    public void setParentContainer(View parentContainer) {
        this.parentContainer = parentContainer;
    }

    public DragView(Context context) {
        super(context);
        this.context = context;
        screenWidth = DensityUtil.getScreenWidth(context);
        screenHeight = DensityUtil.getScreenHeight(context) - getStatusBarHeight();
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        screenWidth = DensityUtil.getScreenWidth(context);
        screenHeight = DensityUtil.getScreenHeight(context) - getStatusBarHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }


    public int getStatusBarHeight() {
        // Looks up the platform's status bar dimension by name and returns it in pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int sizeOne = getResources().getDimensionPixelSize(resourceId);
        return sizeOne;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still runs so press and click handling work, and while enabled every event is
        // consumed by returning true.
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("kid","ACTION_MOVE");
                // Event coordinates are relative to the view, which moves with each layout, so the
                // offset is the finger's travel since the last layout. For example, a press at
                // (20,20) followed by a move to (35,20) gives 15, past the threshold.
                float offsetX = event.getX() - downX;
                float offsetY = event.getY() - downY;

                if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                    // Past the threshold the view follows the finger, kept inside its container
                    // (the screen when none is set), and the new bounds go to the callback.
                    dragged = true;
                    int maxWidth = parentContainer != null ? parentContainer.getWidth() : screenWidth;
                    int maxHeight = parentContainer != null ? parentContainer.getHeight() : screenHeight;
                    // Clamped to the container: with maxWidth 1080 and width 200, a left of 950
                    // becomes min(950, 880) = 880, and a negative left becomes 0.
                    int l = Math.max(0, Math.min((int) (getLeft() + offsetX), maxWidth - width));
                    int t = Math.max(0, Math.min((int) (getTop() + offsetY), maxHeight - height));
                    layout(l, t, l + width, t + height);
                    if (callback != null) {
                        callback.onDrag(l, t, l + width, t + height, (ViewGroup) getParent());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
            default:
                break;
        }
        return true;
    }

    private boolean finalShow = false;

    public void setFinalShow(boolean finalShow) {
        DebugConfig.debugLog("20200921b-DragView-setFinalShow-mark->"+finalShow);
        // The early return leaves finalShow unchanged, and it starts false.
        if(AppHelper.isDebugMode()){
            return;
        }
        this.finalShow = finalShow;
        invalidate();
        postInvalidate();
    }

    public boolean getFinalShow() {
        return finalShow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false while hidden lets touches reach the views behind, and onTouchEvent never
        // runs.
        if (!finalShow) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!finalShow) {
            return;
        }
        super.draw(canvas);
    }
}
