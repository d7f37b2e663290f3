/*
 * A settings row with a label, an optional description, a toggle image and a separator line,
 * inflated from common_toggle_item_view during construction. The toggle state lives only in the
 * image's selected flag, which getToggleState reads and setToggleState writes. The label and
 * description come from the SettingItemView styleable; after that, colors from the first entry of
 * each ThemeColors array and a toggle selector drawable are applied.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.ThemeColors;

import free.speedvpn.video.downloader.R;

public final class CommonToggleItemView extends RelativeLayout {
    /**
     * No field stores the state. The selected flag of the toggle image is the only record of it.
     */
    public final boolean getToggleState() {
        ImageView common_toggle_toggle_iv = (ImageView) findViewById(R.id.common_toggle_toggle_iv);
        Intrinsics.checkExpressionValueIsNotNull(common_toggle_toggle_iv, "common_toggle_toggle_iv");
        return common_toggle_toggle_iv.isSelected();
    }

    public final void setToggleState(boolean toggled) {
        ImageView common_toggle_toggle_iv = (ImageView) findViewById(R.id.common_toggle_toggle_iv);
        Intrinsics.checkExpressionValueIsNotNull(common_toggle_toggle_iv, "common_toggle_toggle_iv");
        common_toggle_toggle_iv.setSelected(toggled);
    }

    public final void setLaber(String str) {
        TextView textView = (TextView) findViewById(R.id.common_toggle_laber_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView, "common_toggle_laber_tv");
        textView.setText(str);
    }

    public final void setDesc(String str) {
        // A null or empty description collapses the description text with GONE, so the row shows
        // the label alone.
        if (!TextUtils.isEmpty(str)) {
            TextView textView = (TextView) findViewById(R.id.common_toggle_desc_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView, "common_toggle_desc_tv");
            textView.setVisibility(View.VISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.common_toggle_desc_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView2, "common_toggle_desc_tv");
            textView2.setText(str);
            return;
        }
        TextView textView3 = (TextView) findViewById(R.id.common_toggle_desc_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView3, "common_toggle_desc_tv");
        textView3.setVisibility(View.GONE);
    }

    public CommonToggleItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
        // Inflation must come first, because setLaber, setDesc and applyTheme all look up views
        // that exist only after it.
        inflate(context, R.layout.common_toggle_item_view, this);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SettingItemView);
        String string = obtainStyledAttributes.getString(1);
        // The label is read from index 1, as in the other rows, but the description is read from
        // index 0. CommonCheckItemView and CommonForwardItemView read their value from index 3.
        String string2 = obtainStyledAttributes.getString(0);
        // The TypedArray is released only after both strings have been read.
        obtainStyledAttributes.recycle();
        setLaber(string);
        setDesc(string2);
        applyTheme();
    }

    private final void applyTheme() {
        ((TextView) findViewById(R.id.common_toggle_laber_tv)).setTextColor(ThemeColors.labelColors[0]);
        ((TextView) findViewById(R.id.common_toggle_desc_tv)).setTextColor(ThemeColors.valueColors[0]);
        findViewById(R.id.common_toggle_line).setBackgroundColor(ThemeColors.lineColors[0]);
        ((ImageView) findViewById(R.id.common_toggle_toggle_iv)).setImageResource(R.drawable.common_toggle_selector_day_new);
    }

    /**
     * INVISIBLE hides the line but keeps its space in the layout. The forward row's hideLine uses
     * GONE instead.
     */
    public final void hideLine() {
        View findViewById = findViewById(R.id.common_toggle_line);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "common_toggle_line");
        findViewById.setVisibility(View.INVISIBLE);
    }
}
