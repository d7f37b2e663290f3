/*
 * A settings row that inflates a check-item layout into itself and exposes its parts: a label, an
 * optional value text hidden when empty, and a check image whose selected flag stands for the
 * checked state. Child views are looked up by id on every call and are not cached, so each getter
 * and setter depends on the layout having been inflated first. The attribute constructor reads the
 * label and value from the SettingItemView styleable and applies them after inflation.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;


import free.speedvpn.video.downloader.R;

public final class CommonCheckItemView extends FrameLayout {
    /**
     * The checked state has no field of its own. It is the selected flag of the check image, so it
     * reflects whatever setCheckState or other code last set on that view.
     */
    public final boolean getCheckState() {
        ImageView common_check_check_iv = (ImageView) findViewById(R.id.common_check_check_iv);
        Intrinsics.checkExpressionValueIsNotNull(common_check_check_iv, "common_check_check_iv");
        return common_check_check_iv.isSelected();
    }

    public final void setCheckState(boolean checked) {
        ImageView common_check_check_iv = (ImageView) findViewById(R.id.common_check_check_iv);
        Intrinsics.checkExpressionValueIsNotNull(common_check_check_iv, "common_check_check_iv");
        common_check_check_iv.setSelected(checked);
    }

    public CommonCheckItemView(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        init();
    }

    public CommonCheckItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.SettingItemView);
        // Indexes 1 and 3 are positions in the SettingItemView styleable array and are read here
        // as label and value. Either can be null when the attribute is absent from the XML.
        String string = obtainStyledAttributes.getString(1);
        String string2 = obtainStyledAttributes.getString(3);
        // The TypedArray is released here, so both reads must come before this line.
        obtainStyledAttributes.recycle();
        // init must run before setLaber and setValue, because both look up child views that exist
        // only after inflation. Otherwise findViewById returns null and the not-null check throws.
        init();
        setLaber(string);
        setValue(string2);
    }

    private final void init() {
        inflate(getContext(), R.layout.common_check_item_view, this);
    }

    /**
     * Swaps the row background and the check image to their day drawables. Nothing in this class
     * calls it.
     */
    public final void applyDayTheme() {
        setBackgroundResource(R.drawable.common_bg_selector_day);
        ((ImageView) findViewById(R.id.common_check_check_iv)).setImageResource(R.drawable.common_check_selector_day_new);
    }

    public final void setLaber(String str) {
        TextView textView = (TextView) findViewById(R.id.common_check_laber_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView, "common_check_laber_tv");
        textView.setText(str);
    }

    public final void setValue(String str) {
        // TextUtils.isEmpty treats null and "" alike, so a missing value attribute collapses the
        // value text with GONE instead of leaving an empty gap.
        if (!TextUtils.isEmpty(str)) {
            TextView textView = (TextView) findViewById(R.id.common_check_value_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView, "common_check_value_tv");
            textView.setVisibility(View.VISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.common_check_value_tv);
            Intrinsics.checkExpressionValueIsNotNull(textView2, "common_check_value_tv");
            textView2.setText(str);
            return;
        }
        TextView textView3 = (TextView) findViewById(R.id.common_check_value_tv);
        Intrinsics.checkExpressionValueIsNotNull(textView3, "common_check_value_tv");
        textView3.setVisibility(View.GONE);
    }

    /**
     * The argument is a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public final void setCheckVisibility(int visibility) {
        ImageView imageView = (ImageView) findViewById(R.id.common_check_check_iv);
        Intrinsics.checkExpressionValueIsNotNull(imageView, "common_check_check_iv");
        imageView.setVisibility(visibility);
    }
}
