/*
 * Seek bar variant whose live type only stops drawing and touch and leaves the alpha unchanged. It
 * still refuses touches whenever the alpha set from outside is zero or below.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class OutSeekBarB extends androidx.appcompat.widget.AppCompatSeekBar implements LiveTypeSettable {



    public OutSeekBarB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private boolean liveType = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(liveType) {
            return false;
        }else {
            if(getAlpha() <= 0) return false;
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void setLiveType(boolean liveType){
        // Unlike OutSeekBar, the alpha is not touched here, so a visible bar can keep its old
        // alpha while it draws nothing.
        this.liveType = liveType;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // While live, the seek bar's own drawing is skipped entirely.
        if(liveType) {
            canvas.translate(10000000,0);
        }else {
            super.draw(canvas);
        }
    }


}
