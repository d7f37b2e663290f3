/*
 * A settings row with a label, a value text, an alternative highlight text, a separator line and a
 * forward arrow, inflated from common_forward_item_view. rawValue holds the last value given.
 * Setting it makes the value text INVISIBLE, sets the text, then posts a StringChecker.checkText
 * call that runs later on the view's queue, and the same check runs again on configuration
 * changes. setHighlight shows the highlight text and hides the value text, or does the reverse for
 * an empty highlight. The constructor hides the highlight text and applies colors from the first
 * entry of each ThemeColors array.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.StringChecker;
import com.syrenor.util.ThemeColors;

import free.speedvpn.video.downloader.R;

public final class CommonForwardItemView extends FrameLayout {
    /**
     * The last value passed to setRawValue. It is kept so the posted check and
     * onConfigurationChanged can rerun StringChecker on the same text.
     */
    private String rawValue;

    public final String getRawValue() {
        return this.rawValue;
    }

    public final void setRawValue(String str) {
        // TextUtils.equals treats two nulls as equal, so repeating the current value, including
        // null, changes nothing and posts no new check.
        if (!TextUtils.equals(str, this.rawValue)) {
            this.rawValue = str;
            if (!TextUtils.isEmpty(str)) {
                TextView textView = (TextView) findViewById(R.id.common_forward_value_tv);
                Intrinsics.checkExpressionValueIsNotNull(textView, "common_forward_value_tv");
                // INVISIBLE keeps the text's space in the layout while hidden. Only
                // StringChecker.checkText or setHighlight with an empty string can bring it back
                // here, since nothing else in this class sets it to VISIBLE.
                textView.setVisibility(View.INVISIBLE);
                TextView textView2 = (TextView) findViewById(R.id.common_forward_value_tv);
                Intrinsics.checkExpressionValueIsNotNull(textView2, "common_forward_value_tv");
                textView2.setText(this.rawValue);
                // Posting defers the check until after this call returns. The runnable reads
                // getRawValue when it runs, so if the value changed in the meantime, the newer
                // value is the one checked.
                post(new Runnable() {
                    @Override
                    public final void run() {
                        StringChecker.checkText((TextView) CommonForwardItemView.this.findViewById(R.id.common_forward_value_tv), CommonForwardItemView.this.getRawValue());
                    }
                });
                return;
            }
            // A null or empty value hides the value text with GONE but leaves its old text in
            // place; rawValue still takes the empty value.
            TextView textView3 = (TextView) findViewById(R.id.common_forward_value_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView3, "common_forward_value_tv");
            textView3.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkParameterIsNotNull(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        // Any exception from the recheck is caught and printed, so a failure there does not escape
        // the configuration change.
        try {
            if (!TextUtils.isEmpty(this.rawValue)) {
                StringChecker.checkText((TextView) findViewById(R.id.common_forward_value_tv), this.rawValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setLaber(String str) {
        TextView textView = (TextView) findViewById(R.id.common_forward_laber_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView, "common_forward_laber_tv");
        textView.setText(str);
    }

    /**
     * Null fails the not-null check and throws. An empty highlight sets the value text back to
     * VISIBLE, even if setRawValue had hidden it.
     */
    public final void setHighlight(String str) {
        Intrinsics.checkParameterIsNotNull(str, "highlight");
        if (!TextUtils.isEmpty(str)) {
            TextView textView = (TextView) findViewById(R.id.common_forward_value_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView, "common_forward_value_tv");
            textView.setVisibility(View.GONE);
            TextView textView2 = (TextView) findViewById(R.id.common_forward_highlight_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView2, "common_forward_highlight_tv");
            textView2.setVisibility(View.VISIBLE);
            TextView textView3 = (TextView) findViewById(R.id.common_forward_highlight_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView3, "common_forward_highlight_tv");
            textView3.setText(str);
            return;
        }
        TextView textView4 = (TextView) findViewById(R.id.common_forward_value_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView4, "common_forward_value_tv");
        textView4.setVisibility(View.VISIBLE);
        TextView textView5 = (TextView) findViewById(R.id.common_forward_highlight_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView5, "common_forward_highlight_tv");
        textView5.setVisibility(View.GONE);
    }

    public final void setForwardVisibility(int visibility) {
        ImageView imageView = (ImageView) findViewById(R.id.common_forward_arrow_iv);
        Intrinsics.checkExpressionValueIsNotNull(imageView, "common_forward_arrow_iv");
        imageView.setVisibility(visibility);
    }

    public CommonForwardItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
        inflate(getContext(), R.layout.common_forward_item_view, this);
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.SettingItemView);
        String string = obtainStyledAttributes.getString(1);
        String string2 = obtainStyledAttributes.getString(3);
        obtainStyledAttributes.recycle();
        setLaber(string);
        // rawValue starts as null, so a null attribute counts as equal and leaves the value text
        // just as it was inflated.
        setRawValue(string2);
        TextView textView = (TextView) findViewById(R.id.common_forward_highlight_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView, "common_forward_highlight_tv");
        // The highlight starts hidden, so only the value text area shows until setHighlight is
        // called with text.
        textView.setVisibility(View.GONE);
        // Colors come from index 0 of each ThemeColors array. The arrow and highlight background
        // use fixed drawables.
        applyTheme();
    }

    private final void applyTheme() {
        ((TextView) findViewById(R.id.common_forward_laber_tv)).setTextColor(ThemeColors.labelColors[0]);
        ((TextView) findViewById(R.id.common_forward_value_tv)).setTextColor(ThemeColors.valueColors[0]);
        ((TextView) findViewById(R.id.common_forward_highlight_tv)).setTextColor(ThemeColors.highlightColors[0]);
        findViewById(R.id.common_forward_line).setBackgroundColor(ThemeColors.lineColors[0]);
        ((TextView) findViewById(R.id.common_forward_highlight_tv)).setBackgroundResource(R.drawable.common_item_highlight_bg_day);
        ((ImageView) findViewById(R.id.common_forward_arrow_iv)).setImageResource(R.drawable.abc_common_next_d);
    }

    /**
     * GONE removes the line from the layout entirely, unlike CommonToggleItemView.hideLine, which
     * uses INVISIBLE.
     */
    public final void hideLine() {
        View findViewById = findViewById(R.id.common_forward_line);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "common_forward_line");
        findViewById.setVisibility(View.GONE);
    }
}
