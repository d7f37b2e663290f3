/*
 * An edit text that shows a tinted clear icon at its right end while it has focus and holds text;
 * an up touch in the icon area empties the field. The view registers itself as its own touch,
 * focus and text listener. It keeps any listeners set from outside in separate fields and forwards
 * events to them after its own handling. Each time the icon is toggled, the padding is reset.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.common.unit.ui.DensityUtil;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

public class ClearableEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    private TextChangeListener textWatcher;
    private Drawable clearIcon;
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // 20 dp converted to pixels sets both sides of the icon bounds, which setCompoundDrawables
        // uses exactly as given.
        int iconSize = DensityUtil.dpToPx(DvbApplication.getContext(),20F);

        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context,R.drawable.search_delete));
        DrawableCompat.setTint(icon, this.getCurrentHintTextColor());
        clearIcon = icon;
        clearIcon.setBounds(0,0,iconSize,iconSize);

        setClearIconVisible(false);

        // Calls super because the overrides below only store outside listeners; going through them
        // would store this view as its own forwarded listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.focusListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (focusListener != null) {
            focusListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        // The hit test uses only x: any touch right of the icon's left edge counts, found as width
        // minus right padding minus icon width. For example, width 300, right padding 18 and an
        // icon 60 wide give x > 222.
        if (clearIcon.isVisible() && x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                setText("");
            }
            // Returns true for every action in the icon area, so neither the outside listener nor
            // the default touch handling sees it.
            return true;
        }
        // Returning false lets the EditText's own touch handling run.
        if (touchListener != null && touchListener.onTouch(view, motionEvent)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Text that changes while the field is unfocused, including setText from code, leaves the
        // icon as it is.
        if (isFocused()) {
            setClearIconVisible(charSequence.length() > 0);
        }
        if (textWatcher != null) {
            textWatcher.onTextChanged(charSequence, start, before, count);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (textWatcher != null) {
            textWatcher.beforeTextChanged(charSequence, start, count, after);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (textWatcher != null) {
            textWatcher.afterTextChanged(editable);
        }
    }

    private void setClearIconVisible(boolean visible) {
        clearIcon.setVisible(visible, false);
        setCompoundDrawables(null, null, visible ? clearIcon : null, null);

        int margin = DensityUtil.dpToPx(DvbApplication.getContext(),6F);
        // Left padding is twice the 6 dp margin, right padding one margin, and top and bottom
        // zero; this replaces any padding set elsewhere on every toggle.
        setPadding(2*margin, 0, margin, 0);
    }

    public void setTextWatcher(TextChangeListener textWatcher) {
        this.textWatcher = textWatcher;
    }
    public TextChangeListener getTextWatcher(){
        return textWatcher;
    }

    /**
     * Mirrors TextWatcher, so outside code receives text events without replacing this view's own
     * watcher.
     */
    public interface TextChangeListener{
        void onTextChanged(CharSequence charSequence, int start, int before, int count);
        void beforeTextChanged(CharSequence charSequence, int start, int count, int after);
        void afterTextChanged(Editable editable);

    }
}
