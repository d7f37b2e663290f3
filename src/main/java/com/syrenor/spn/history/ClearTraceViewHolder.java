/*
 * Supplies the list row that leads to clearing browsing traces. The factory builds a plain text
 * row in code, with no layout file, and the holder makes a tap anywhere on it open the
 * trace-clearing screen. Callers go through the shared factory rather than building the view
 * themselves.
 */
package com.syrenor.spn.history;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.activity.SpnClearTraceActivity;

import free.speedvpn.video.downloader.R;

public final class ClearTraceViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared instance through which these rows are created.
     */
    public static final Factory factory = new Factory(null);
    private final Context context;
    private final View rootView;

    /**
     * 清除记录按钮
     */
    public ClearTraceViewHolder(Context context, View view) {
        super(view);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(view, "rootView");
        this.context = context;
        this.rootView = view;
        // The whole row view is the click target, so a tap anywhere starts the activity with the
        // context the holder was built with.
        view.setOnClickListener(clickedView -> getContext().startActivity(new Intent(getContext(), SpnClearTraceActivity.class)));
    }

    public final Context getContext() {
        return this.context;
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ClearTraceViewHolder create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            TextView textView = new TextView(context);
            textView.setBackgroundResource(R.drawable.menu_context_item);
            // The height is fixed at 48 dp.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 48.0f)));
            // Only the start edge gets 16 dp of padding; top, right and bottom stay at 0, so the
            // fixed row height alone decides the vertical space.
            textView.setPadding(DisplayUtils.dpToPx(context, 16.0f), 0, 0, 0);
            textView.setTextColor(context.getResources().getColor(R.color.tips_text_color));
            // In dip units the 14 follows display density but not the
            // user's font scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            // With only left padding, the text sits at the left,
            // centred in the row's height.
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(context.getResources().getText(R.string.clear_historys));
            // The text view itself becomes the holder's root view and click target.
            return new ClearTraceViewHolder(context, textView);
        }
    }
}
