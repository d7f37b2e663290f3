package com.calmeto.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Covers a page while its content loads: a progress wheel until hideLoading(); a click on the
 * page (when content failed to come) is handed to the StatePageClickListener to load again.
 */
public class PageStateLayout extends FrameLayout {

    public interface StatePageClickListener {
        void onStatePageClick();
    }

    private final ProgressBar progressBar;
    private StatePageClickListener listener;

    public PageStateLayout(Context context) {
        this(context, null);
    }

    public PageStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    progressBar.setVisibility(VISIBLE);
                    listener.onStatePageClick();
                }
            }
        });
    }

    public void setOnStatePageClickListener(StatePageClickListener listener) {
        this.listener = listener;
    }

    public void hideLoading() {
        progressBar.setVisibility(GONE);
    }
}
