package com.common.unit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * An AlphaTouchTextView whose background is set by its owner.
 */
public class AlphaTouchBgTextView extends AlphaTouchTextView {
    public AlphaTouchBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelfBackground(Drawable background) {
        setBackground(background);
    }
}
