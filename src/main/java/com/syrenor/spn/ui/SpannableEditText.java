/*
 * An edit text that tints the selected range with its own foreground-color span, shows a clear
 * icon at its right end while focused and non-empty, and enlarges its text while focused. The span
 * is a single object that moves on each selection change. It is removed before setText, cut and
 * copy and on focus loss, so it stays out of replaced, cut or copied text. Tapping inside the
 * clear icon's box empties the field.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import free.speedvpn.video.downloader.R;

public final class SpannableEditText extends AppCompatEditText implements TextWatcher {

    private Drawable clearIcon;
    private Context mContext;
    /**
     * Null until applyStyle runs; the null checks matter because the superclass constructor can
     * call setText and onSelectionChanged before init().
     */
    private ForegroundColorSpan highlightSpan;
    //  待恢复的选区
    private int pendingSelectionStart = 0;
    /**
     * Values of 0 and 0 mean nothing is pending.
     */
    private int pendingSelectionEnd = 0;

    public SpannableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        init();
    }

    private void init(){
        // Adds the no-suggestions flag on top of whatever input type bits are already set.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        applyStyle();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        //  选中的文本用 highlightSpan 着色
        if (highlightSpan != null && (selEnd >= 0 && selStart >=0)){

            Editable editable = getText();

            if (editable != null){
                // Removing first keeps at most one range tinted; a collapsed cursor leaves no tint
                // at all.
                editable.removeSpan(highlightSpan);
                if (selStart != selEnd){
                    // 从右向左选择时 selStart > selEnd
                    if (selStart > selEnd){
                        // Span bounds must ascend, so a selection from 7 back to 3 is tinted over
                        // 3..7.
                        editable.setSpan(highlightSpan, selEnd, selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else{
                        editable.setSpan(highlightSpan, selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        //  光标落在待恢复选区的末尾时，恢复该选区
        if (pendingSelectionStart != pendingSelectionEnd && selStart == selEnd && selStart == pendingSelectionEnd){
            setSelection(pendingSelectionStart, pendingSelectionEnd);
            // Zeroing both fields makes the restore happen only once.
            pendingSelectionStart = pendingSelectionEnd = 0;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        if (type == BufferType.NORMAL){
            // A NORMAL request is upgraded to SPANNABLE before reaching the superclass.
            type = BufferType.SPANNABLE;
        }

        if (highlightSpan != null){

            Editable editable = getText();
            if (editable != null){
                // The span is detached from the old text before it is replaced.
                editable.removeSpan(highlightSpan);
            }
        }

        super.setText(text, type);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        if (id == android.R.id.cut || id == android.R.id.copy){
            ForegroundColorSpan span = highlightSpan;

            if (span != null){
                Editable editable = getText();
                if (editable != null){
                    // Removing the tint before the cut or copy keeps the highlight color out of
                    // the copied text.
                    editable.removeSpan(span);
                }
            }
        }

        return super.onTextContextMenuItem(id);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Losing focus hides the icon, drops the tint and shrinks the text to 16sp. Gaining focus
        // shows the icon only for non-empty text and enlarges it to 20sp.
        if(!focused){
            setClearIconVisible(false);
            ForegroundColorSpan span = highlightSpan;

            if (span != null){
                Editable editable = getText();
                if (editable != null){
                    editable.removeSpan(span);
                }
            }

            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }else{
            Editable editable = getText();
            setClearIconVisible(editable != null && editable.length() > 0);

            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }

    /**
     * 控件样式初始化,Init style
     */
    private void applyStyle() {
        Drawable drawable = getResources().getDrawable(R.drawable.abc_text_del_d);
        // Bounds must be set because setCompoundDrawables draws with them; onTouchEvent also reads
        // their height for the hit box.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        clearIcon = drawable;

        setClearIconVisible(false);
        setHighlightColor(getResources().getColor(R.color.color_FF9800));
        setTextColor(mContext.getResources().getColor(R.color.setting_text_color_ff));
        setHintTextColor(mContext.getResources().getColor(R.color.main_page_search_bar_hint));

        highlightSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.c12));
    }

    /**
     * 设置清除图标显示与隐藏,Set clear drawable visible or invisible
     *
     * @param visible
     */
    private void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Keeps the left, top and bottom drawables and replaces only the right one.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 触屏事件，点击清除图标时清空文本
     *
     * @param event
     *
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event != null && clearIcon != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The x coordinate must fall in the strip between the start of the right
                    // drawable area and the right padding. For a 400 px wide view with 60 px total
                    // right padding and 10 px plain padding, that means 340 < x < 390.
                    boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
                            && (event.getX() < (getWidth() - getPaddingRight()));
                    Drawable drawable = clearIcon;
                    Rect rect = null;
                    if (drawable != null) {
                        rect = drawable.getBounds();
                    }
                    int height = 0;
                    if (rect != null) {
                        height = rect.height();
                    }
                    float y = event.getY();
                    // The icon box is vertically centered. For a 100 px tall view and a 40 px
                    // icon, a hit needs 30 < y < 70.
                    int centerY = (getHeight() - height) / 2;
                    boolean isInnerHeight = (y > centerY)
                            && (y < centerY + height);
                    if (isInnerHeight && isInnerWidth) {
                        // Goes through the overridden setText, so the tint is dropped first; the
                        // event still reaches the superclass afterward.
                        setText("");
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 输入框内容发生变化,Text change
     *
     * @param s      text
     * @param start  start
     * @param before before
     * @param count  count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a focused field toggles the clear icon, which matches the focus-loss rule that
        // hides it.
        if(hasFocus()){
            setClearIconVisible(String.valueOf(s).length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
