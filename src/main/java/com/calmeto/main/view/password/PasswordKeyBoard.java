/*
 * Draws a 4x3 numeric keypad on a Canvas and turns touches into a growing digit string. Each
 * ACTION_DOWN hit-tests the keys, then either appends a digit or removes the last one, caps the
 * buffer at maxLength and passes the whole string to the listener. ACTION_UP clears the pressed
 * highlight. Key width comes from the view width in onDraw, and key height comes from the XML
 * attribute.
 */
package com.calmeto.main.view.password;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import free.speedvpn.video.downloader.R;

/**
 * 密码键盘
 */
public class PasswordKeyBoard extends View {
    private OnKeyBoardListener listener;
    private Paint paint;
    private int keyWidth;
    private int keyHeight;
    private boolean initialized = false;
    /**
     * Holds the digits entered so far; after each touch is handled it is never longer than
     * maxLength.
     */
    private StringBuilder inputBuffer = new StringBuilder();//输入内容缓冲区
    private BitmapDrawable deleteIcon;
    private int maxLength = 6;
    private int lineColor = 0xFF919191; //线的颜色
    private int lineWidth = 1; //线的宽度默认1dp
    private int textColor = 0xDE000000; //键盘数字的颜色
    private int textSize = 16;  //键盘数字的大小默认16sp
    private int emptyKeyColor = Color.TRANSPARENT; //公共空白块的背景色
    private int pressedColor = 0xffE5E5E5; //点击时颜色
    /**
     * Position in keys of the cell under the current touch, or -1 when there is none;
     * drawKeyBackground uses it for the pressed colour.
     */
    private int pressedIndex = -1; // 按下键的下标

    /**
     * Row-major key labels, where index = row * 3 + column. The empty string is an inert blank
     * cell, and "x" is the delete key, drawn with deleteIcon.
     */
    private String[] keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "x"};
    private RectF keyRect = new RectF();

    public PasswordKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (initialized) {
            return;
        }
        initialized = true;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Indices are positions in R.styleable.PasswordKeyBoard.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PasswordKeyBoard);
        lineColor = ta.getColor(0, lineColor);
        lineWidth = (int) ta.getDimension(1, dpToPx(lineWidth));
        textColor = ta.getColor(6, textColor);
        textSize = (int) ta.getDimension(7, spToPx(textSize));
        pressedColor = ta.getColor(5, pressedColor);
        // The cast requires the drawable attribute to be a bitmap, because drawKeys calls
        // getBitmap on it for the delete key.
        deleteIcon = (BitmapDrawable) ta.getDrawable(2);
        // keyHeight starts at 0, so without the attribute the fallback is dpToPx(0) = 0.
        keyHeight = (int) ta.getDimension(3, dpToPx(keyHeight));
        maxLength = ta.getInteger(4, maxLength);
        ta.recycle();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * 设置监听器
     */
    public void setOnKeyBoardClickListener(OnKeyBoardListener _listener) {
        listener = _listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 302px with 1px lines gives (302 - 2) / 3 = 100px per key.
        keyWidth = (getWidth() - lineWidth * 2) / 3;
        drawGrid(canvas); //画网格线
        drawKeys(canvas); //画按键
    }

    /**
     * 画网格线
     */
    private void drawGrid(Canvas canvas) {
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        for (int i = 0; i < 3; i++) {
            // Vertical lines are drawn at x = 0, keyWidth + lineWidth and 2*(keyWidth +
            // lineWidth).
            int w = i * keyWidth + i * lineWidth;
            canvas.drawLine(w, 0, w, getHeight(), paint);
        }
        for (int i = 0; i < 4; i++) {
            int h = i * keyHeight + i * lineWidth;
            canvas.drawLine(0, h, getWidth(), h, paint);
        }
    }

    //触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int index = -1;
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 3; j++) {
                        // Uses the same rectangle formula as drawKeys, offset by one line width
                        // for each preceding row and column so keys sit inside the grid lines.
                        // index counts every cell, so it matches both keys and the drawing order.
                        keyRect.set(j * keyWidth + (j + 1) * lineWidth, i * keyHeight + (i + 1) * lineWidth, j * keyWidth + keyWidth + (j + 1) * lineWidth, i * keyHeight + keyHeight + (i + 1) * lineWidth);
                        index++;
                        if (keyRect.contains(event.getX(), event.getY())) {
                            // pressedIndex is set even for the blank cell, but drawKeys paints
                            // that cell with emptyKeyColor regardless.
                            pressedIndex = index;  // 点击的位置
                            if ("".equals(keys[index]))
                                continue;
                            if ("x".equals(keys[index])) {
                                // Deleting from an empty buffer changes nothing and sends no
                                // callback.
                                if (inputBuffer.length() == 0)
                                    continue;//缓冲区为空时不删除
                                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                            } else
                                inputBuffer.append(keys[index]);
                            // Example with maxLength 6: a seventh digit is appended and then
                            // removed, and the listener is not called, so no change is reported.
                            if (inputBuffer.length() > maxLength) // 超过最大长度时删除多出的一位
                                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                            else if (inputBuffer.length() <= maxLength && null != listener)
                                listener.setOnKeyBoardListener(inputBuffer.toString());
                            invalidate();
                        }
                    }
                break;
            case MotionEvent.ACTION_UP: //抬起时清除按下状态
                pressedIndex = -1;
                invalidate();
                break;
        }
        // Returning true for every event keeps this view receiving the ACTION_UP that clears the
        // highlight.
        return true;
    }

    /**
     * 画键
     */
    private void drawKeys(Canvas canvas) {
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        int index = 0;
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 3; j++, index++) {
                keyRect.set(j * keyWidth + (j + 1) * lineWidth, i * keyHeight + (i + 1) * lineWidth, j * keyWidth + keyWidth + (j + 1) * lineWidth, i * keyHeight + keyHeight + (i + 1) * lineWidth);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                // offY shifts the baseline so that the text's full top-to-bottom box is centred on
                // the key: half the box height minus the part below the baseline.
                float offY = fontTotalHeight / 2 - fontMetrics.bottom;
                float newY = keyRect.centerY() + offY;
                if (keys[index].equals("")) //空白
                {
                    paint.setColor(emptyKeyColor);
                    canvas.drawRect(keyRect, paint);
                } else if (keys[index].equals("x")) //删除键
                {
                    drawKeyBackground(canvas, index);
                    float bitX = keyRect.centerX() - deleteIcon.getIntrinsicWidth() / 2;
                    float bitY = keyRect.centerY() - deleteIcon.getIntrinsicHeight() / 2;
                    canvas.drawBitmap(deleteIcon.getBitmap(), bitX, bitY, paint);
                } else {
                    drawKeyBackground(canvas, index);
                    paint.setColor(textColor);
                    canvas.drawText(keys[index], keyRect.centerX(), newY, paint);
                }
            }
    }

    /**
     * 画键盘背景 文字下面
     *
     * @param canvas 画布
     * @param index  索引
     */
    private void drawKeyBackground(Canvas canvas, int index) {
        // Non-blank keys are white unless they are the one currently pressed.
        if (index == pressedIndex) {
            paint.setColor(pressedColor);
        } else {
            paint.setColor(0xFFFFFFFF);
        }
        canvas.drawRect(keyRect, paint);
    }

    //清除上次的输入
    public void clearInput() {
        // Only empties the buffer. There is no listener call and no redraw, so callers must update
        // any display themselves.
        inputBuffer.setLength(0);
    }

    //输入内容变化的回调
    public interface OnKeyBoardListener {
        /**
         * Called with the full buffer after each accepted digit or deletion.
         */
        void setOnKeyBoardListener(String _input);
    }
}
