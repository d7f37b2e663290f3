/*
 * Progress bar that live type or hide() makes fully transparent and unable to take touches. Unlike
 * the image variants, it fades the whole view through setAlpha, not only its image.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public class AlphaTouchProgressBar extends ProgressBar implements LiveTypeSettable {
    private boolean liveType = false;
    public AlphaTouchProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLiveType(boolean liveType){
        this.liveType = liveType;
        if(liveType){
            setAlpha(0);
        }else{
            setAlpha(1f);
        }
    }

    /**
     * A one-way switch: setLiveType(false) brings the alpha back to 1, but draw and touch stay off
     * while hidden is true.
     */
    public void hide(){
        hidden = true;
        setAlpha(0);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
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
