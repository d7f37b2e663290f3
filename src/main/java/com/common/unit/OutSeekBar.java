/*
 * Seek bar that live type makes transparent, undrawn and unresponsive. Touches are also refused
 * whenever the alpha is zero or below, even outside live type.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class OutSeekBar extends androidx.appcompat.widget.AppCompatSeekBar implements LiveTypeSettable {

    private boolean liveType = false;
    public OutSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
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
        this.liveType = liveType;
        if(liveType){
            setAlpha(0f);
        }else{
            setAlpha(1f);
        }
        // The redraw makes draw() switch between full drawing and drawing nothing.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if(liveType) {
            // In live type super.draw is never called, so nothing is painted; the translate alone
            // has no visible effect.
            canvas.translate(10000000,0);
        }else {
            super.draw(canvas);
        }
    }

}
