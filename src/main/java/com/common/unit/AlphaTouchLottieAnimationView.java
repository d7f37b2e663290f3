/*
 * Lottie animation view that live type renders out of sight and leaves deaf to touches. A
 * package-visible hidden flag, set only by code in the same package, suppresses drawing entirely.
 */
package com.common.unit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;

public class AlphaTouchLottieAnimationView extends LottieAnimationView implements LiveTypeSettable {
    private boolean liveType = false;
    public AlphaTouchLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public boolean getLiveType(){
        return liveType;
    }

    @Override
    public void setLiveType(boolean liveType){
        this.liveType = liveType;
        if(liveType){
            setImageAlpha(0);
        }else{
            setImageAlpha(255);
        }
        // The redraw is forced so that draw() picks up the new offset at once.
        invalidate();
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
        if(liveType){
            // Shifting the canvas ten million pixels right makes the animation draw far outside
            // the view's bounds, even though super.draw still runs.
            canvas.translate(10000000,0);
        }
        super.draw(canvas);
    }

}
