/*
 * Text view whose whole-view alpha and touch handling follow the live-type flag. Drawing is
 * skipped while the package-visible hidden flag is set; this class itself never sets it.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class AlphaTouchTextView extends androidx.appcompat.widget.AppCompatTextView implements LiveTypeSettable {
    private boolean liveType = false;
    public AlphaTouchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setLiveType(boolean liveType){
        this.liveType = liveType;
        if(liveType){
            setAlpha(0f);
        }else{
            setAlpha(1f);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While live, the view is transparent but still laid out, so refusing the touch lets the
        // views beneath receive it.
        if(liveType || hidden) {
            return false;
        }else {
            return super.dispatchTouchEvent(event);
        }
    }

    boolean hidden=false;

    @Override
    public void draw(Canvas canvas) {
        if(hidden){
            return;
        }
        super.draw(canvas);
    }

}
