/*
 * Shrinks a TextView's font size until a string fits within a width given in dp.
 */
package com.calmeto.main.util2;

import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.common.unit.ui.DensityUtil;
import com.calmeto.main.start.DvbApplication;

public class TextAutoSizer {
    public static void fitTextToWidth(TextView textView, String str, int maxWidth) {
        if (textView != null && !TextUtils.isEmpty(str)) {
            // maxWidth is in dp and is converted to pixels so it can be compared with measureText
            // results.
            float maxPx = DensityUtil.dpToPx(DvbApplication.getContext(), maxWidth);
            TextPaint textPaint = textView.getPaint();
            if (textPaint == null) {
                return;
            }
            final float strLength = textPaint.measureText(str);
            // 逐步缩小字号直到文本宽度不超过最大宽度
            if (strLength > maxPx) {
                // Tries sizes from 30 dp down to 1 dp and stops at the first that fits; if none
                // fits, the view is left at 1 dp. Text that already fits keeps its current size.
                for (int i = 30; i > 0; i--) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
                    if (textView.getPaint().measureText(str) <= maxPx) {
                        break;
                    }
                }
            }
            textView.invalidate();
        }
    }
}
