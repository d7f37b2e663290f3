/*
 * A LinearLayout that resizes its replay and next-play children according to the width it is
 * offered. init converts fixed dp sizes to pixels and records the shorter side of the screen.
 * onFinishInflate caches the two children's layout params. onMeasure rewrites those params before
 * each measure pass: widths under half the short side get the small sizes, and all other widths
 * get the large ones.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syrenor.videoplayer.R;
import com.common.unit.AppHelper;

public class FitFloatingLinearLayout extends LinearLayout {
    private int smallSize;
    private View nextPlayView;
    private View rePlayView;
    LinearLayout.LayoutParams nextPlayParams;
    LinearLayout.LayoutParams rePlayParams;
    private int smallMargin;
    private int screenShortSide;
    private int largeMargin;
    private int largeSize;
    public FitFloatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        smallMargin = AppHelper.dpToPx(getContext(), 14);
        smallSize = AppHelper.dpToPx(getContext(), 30);
        largeSize = AppHelper.dpToPx(getContext(), 48);
        // The large left margin is 48dp plus 24dp, so 72dp, for the next-play button.
        largeMargin = AppHelper.dpToPx(getContext(), 48 + 24);
        try {
            // The smaller of the two screen dimensions is kept. If getScreenSize throws,
            // screenShortSide stays 0, no width is below 0, and the large sizes always apply.
            int[] screenSize = AppHelper.getScreenSize(getContext());
            screenShortSide = screenSize[0];
            if(screenShortSide>screenSize[1]){
                screenShortSide = screenSize[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nextPlayView = findViewById(R.id.exo_nextPlay_out);
        // The layout must contain children with these ids whose params are LinearLayout params,
        // because onMeasure edits these cached objects in place.
        nextPlayParams = (LayoutParams) nextPlayView.getLayoutParams();
        rePlayView = findViewById(R.id.exo_rePlay);
        rePlayParams = (LayoutParams) rePlayView.getLayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Before inflation completes the params are still null, and measuring goes ahead with the
        // children unchanged.
        if(rePlayParams!=null && nextPlayParams!=null){
            // Example: a short side of 1080 px gives a threshold of 540. An offered width of 400
            // px gives 30dp buttons with a 14dp margin; an offered width of 1920 px gives 48dp
            // buttons with a 72dp margin.
            if(widthSize<(screenShortSide/2)){
                rePlayParams.height = rePlayParams.width = smallSize;
                nextPlayParams.height = nextPlayParams.width = smallSize;
                nextPlayParams.leftMargin = smallMargin;
            }else{
                rePlayParams.height = rePlayParams.width = largeSize;
                nextPlayParams.height = nextPlayParams.width = largeSize;
                nextPlayParams.leftMargin = largeMargin;
            }
        }
        // The params are changed before super.onMeasure, so this same pass measures the children
        // at their new sizes without a separate requestLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
