/*
 * Image view that can be made invisible and untouchable in two ways. Live type fades the image to
 * alpha 0 and can be switched back. hide() also stops drawing and cannot be undone by anything in
 * this class.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class AlphaTouchImageView extends AppCompatImageView implements LiveTypeSettable {
    private boolean liveType = false;
    public AlphaTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setLiveType(boolean liveType){
        this.liveType = liveType;
        if(liveType){
            setImageAlpha(0);
        }else{
            setImageAlpha(255);
        }
    }


    /**
     * Nothing resets hidden, so setLiveType(false) restores the image alpha but drawing and
     * touches stay suppressed.
     */
    public void hide(){
        hidden = true;
        setImageAlpha(0);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false refuses the whole gesture, so the touch goes to views underneath.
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
