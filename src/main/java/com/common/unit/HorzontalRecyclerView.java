/*
 * RecyclerView that, during a drag, intercepts vertical moves and leaves horizontal moves to its
 * children. It records the down position. On each move it compares the horizontal and vertical
 * distance from that point against a small slop before deciding who gets the gesture.
 */
package com.common.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.Logger;

public class HorzontalRecyclerView extends RecyclerView {
    public HorzontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * The default of 15 px is replaced in init with 3 dp converted to pixels.
     */
    int touchSlop=15;
    float downX,downY;
    private void init(Context context) {
        touchSlop = DensityUtil.dpToPx(context,3f);
    }
    int scrollPosition = 0, scrollOffset = 0;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                Logger.d("mtest","ACTION_DOWN");
                downX = ev.getX();
                downY = ev.getY();
                // ACTION_DOWN is passed to the RecyclerView's default handling so children still receive the gesture.
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                // Distances are measured from the ACTION_DOWN point, not from the previous move.
                float deltaX = Math.abs(moveX - downX);
                float deltaY = Math.abs(moveY - downY);
                Logger.d("mtest","ACTION_MOVE  hor: "+ deltaX+"  ver: "+deltaY);
                // Returning false keeps the gesture with the child. Example: with a 9 px slop, dx
                // 20 and dy 5 leave it to the child.
                if (deltaX > deltaY && deltaX > touchSlop) {
                    //说明是水平滑动
                    return false;
                }
                // Returning true takes the gesture from the child, which then receives
                // ACTION_CANCEL.
                if (deltaY > deltaX && deltaY > touchSlop) {
                    //说明是竖向滑动
                    Logger.d("mtest","竖向滑动");
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger.d("mtest","ACTION_CANCEL");
                break;
            case android.view.MotionEvent.ACTION_UP:
                Logger.d("mtest","ACTION_UP");
                break;
        }
        // Moves within the slop, diagonal ties and every other action fall back to RecyclerView's
        // own decision.
        return super.onInterceptTouchEvent(ev);
    }



}
