/*
 * Shows one language entry as a selectable tile. The view inflates its own layout into itself, and
 * setData then fills the name and value text, paints the content area with the item's colour, and
 * shows an orange-bordered highlight when the item's key matches the selected key. The item is
 * stored as the view's tag, so click handlers in the picker screens can read which language was
 * tapped.
 */
package com.calmeto.main.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.common.unit.ui.DrawableUtil;
import com.calmeto.main.settings.model.LanguageItem;

import free.speedvpn.video.downloader.R;

public class LanguageView extends FrameLayout {
    private View rootView;
    private FrameLayout contentFrame;
    private TextView nameView;
    private TextView valueView;
    private View selectView;

    public LanguageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // With both clipping flags off, child views such as the highlight may draw outside their
        // own bounds and over the padding.
        setClipChildren(false);
        setClipToPadding(false);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_language, this);
        contentFrame = rootView.findViewById(R.id.fContent);
        nameView = rootView.findViewById(R.id.tv_name);
        valueView = rootView.findViewById(R.id.tv_value);
        selectView = rootView.findViewById(R.id.viewSelect);
        // The highlight stays hidden until setData finds this item selected.
        selectView.setVisibility(GONE);
    }

    public void setData(LanguageItem data, String selectedKey, boolean isSmallSize) {
        if (null == data || null == rootView) {
            return;
        }
        // Click listeners read the item back from this tag, so a tapped tile reports the data it
        // currently shows.
        setTag(data);
        valueView.setText(data.getValue());
        nameView.setText(data.getName());
        nameView.setTextSize(isSmallSize ? 10 : 12);
        // Case is ignored, so a stored key of "EN" still highlights an "en" item, and a null
        // selectedKey matches nothing.
        if (data.getKey().equalsIgnoreCase(selectedKey)) {
            rootView.setSelected(true);
            GradientDrawable selectBg = DrawableUtil.createRoundedDrawable(getContext(), 8.0F, Color.WHITE,
                    Color.parseColor("#ff6d00"), 2);
            selectView.setBackground(selectBg);
            selectView.setVisibility(VISIBLE);
        } else {
            rootView.setSelected(false);
            selectView.setVisibility(GONE);
        }
        // The colour string goes through Color.parseColor, so it must be in a form that method
        // accepts, such as "#RRGGBB"; any other form throws IllegalArgumentException.
        GradientDrawable contentBg = DrawableUtil.createRoundedDrawable(getContext(), 4.0F, Color.parseColor(data.getColor()));
        contentFrame.setBackground(contentBg);
    }
}
