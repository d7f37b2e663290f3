/*
 * Draws an edit text as a fixed row of passLength slots instead of its normal text: filled slots
 * show a dot or the typed character, and empty slots show a dot in normalColor. Sizes and colours
 * are read from XML attributes once in init, and each slot's width is recomputed in every onDraw
 * from the view width. The cursor and the system soft keyboard are turned off, so input is
 * expected to arrive through setText.
 */
package com.calmeto.main.view.password;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import free.speedvpn.video.downloader.R;

/**
 * 密码输入框
 */
public class PasswordEditText extends AppCompatEditText {
    private Paint paint;
    /**
     * Guards init so the attributes are read and the Paint is created only once.
     */
    private boolean initialized = false;
    private int passLength = 6;// 输入框中密码的长度
    private int backgroundColor = Color.TRANSPARENT;// 输入框的背景颜色
    private int sidePadding = 1;// 输入框左右两侧的padding
    private int strokeWidth = 0;// 输入框矩形的线条宽度
    private int lineColor = 0xFFDFE0E0; // 输入框矩形的线条颜色
    private int spacing = (int) 1;// 输入框中每个密码item之间的padding
    private int normalColor = 0xDE000000;// 默认状态的颜色
    private int focusColor = 0x61000000;// 已输入位置的颜色
    private int dotRadius = 4;// 密码原点半径
    private int itemWidth;// 输入框中每一个密码item的宽度
    private int passwordTextSize;
    private boolean showText;

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public void init(Context context, AttributeSet attrs) {
        if (initialized) {
            return;
        }
        initialized = true;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Indices below are positions in R.styleable.PasswordEditText; reordering that
        // array changes which attribute each line reads.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
        spacing = (int) typedArray.getDimension(4, dpToPx(spacing));
        dotRadius = (int) typedArray.getDimension(8, dpToPx(dotRadius));
        sidePadding = (int) typedArray.getDimension(2, dpToPx(sidePadding));
        // Unlike the other dimensions, strokeWidth has no dp default and stays 0 unless the
        // attribute is set.
        strokeWidth = (int) typedArray.getDimension(1, 0f);
        passLength = typedArray.getInt(7, passLength);
        backgroundColor = typedArray.getColor(0, backgroundColor);
        lineColor = typedArray.getColor(3, lineColor);
        normalColor = typedArray.getColor(6, normalColor);
        focusColor = typedArray.getColor(5, focusColor);
        // Defaults to 30dp converted to pixels; it is used only when showText is true.
        passwordTextSize = (int) typedArray.getDimension(10, dpToPx(30));
        showText = typedArray.getBoolean(9, false);
        typedArray.recycle();
        setCursorVisible(false);
        // 防止虚拟软键盘被弹出来
        this.setShowSoftInputOnFocus(false);
    }

    public void setShow(boolean show) {
        showText = show;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 300px with 6 slots, spacing 10 and sidePadding 5 gives (300 - 50 -
        // 10) / 6 = 40px per slot.
        itemWidth = (getWidth() - (passLength - 1) * spacing - sidePadding * 2) / passLength;
        drawPasswordDots(canvas);// 画密码点
    }

    /**
     * 画每个string的点
     */
    private void drawPasswordDots(Canvas canvas) {
        int inputLength = getText().length();
        String str = getText().toString();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < passLength; i++) {
            // Centre of slot i. With itemWidth 40, spacing 10 and sidePadding 5, slot 2 sits at
            // 2*40 + 20 + 20 + 5 = 125.
            int x = i * itemWidth + itemWidth / 2 + spacing * i + sidePadding;
            if (i < inputLength) {
                paint.setColor(focusColor);
                if (showText) {
                    paint.setTextSize(passwordTextSize);
                    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                    // fm.top is negative, so this baseline centres the glyph box from top to
                    // bottom on the view's vertical middle.
                    int baseline = (getHeight() - fm.bottom - fm.top) / 2;
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Only the first passLength characters are drawn; any extra text is ignored.
                    canvas.drawText(str.substring(i, i + 1), x, baseline, paint);
                } else
                    canvas.drawCircle(x, getHeight() / 2, dotRadius, paint);
            } else {//未输入的位置绘制空点
                paint.setColor(normalColor);
                canvas.drawCircle(x, getHeight() / 2, dotRadius, paint);
            }
        }
    }

    public void setNormalColor(int color) {
        this.normalColor = color;
    }
}
