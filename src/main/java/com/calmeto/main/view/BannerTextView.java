/*
 * Cycles through items supplied by an adapter by flipping between two child views of a
 * FrameLayout. On each tick, the hidden view is bound to the next position and animated in while
 * the visible one animates out. A Handler reposts switchRunnable every switchInterval
 * milliseconds. setAdapter and notifyDataSetChanged both call populate, which resets the views,
 * index and timer, binds position 0 and starts switching only when there are at least two items.
 * Attributes read in the constructor set the interval, the animation duration and the in and out
 * animations.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;


import free.speedvpn.video.downloader.R;

/**
 * 滚动文字View
 * 
 *
 */
public class BannerTextView extends FrameLayout {
    private BannerAdapter adapter;
    /**
     * These defaults are kept when the view is built without attributes, because the constructor
     * returns before reading any.
     */
    private int switchInterval = 3000;// 切换时间间隔
    private int animDuration = 500;// 动画执行时间
    private View firstView, secondView;// 用于动画的两个view
    private int currentIndex = 0;// 当前index
    private Animation inAnimation, outAnimation;

    /**
     * The Handler binds to the looper of the thread that constructs the view, so switches run on
     * that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
            // Reposting from inside run keeps the loop going until stopAutoSwitch removes it.
            mHandler.postDelayed(this, switchInterval);
        }
    };

    private interface ChangeObserver {

        void onChanged();
    }

    public BannerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (null == attrs) {
            // Without attributes, the default interval and duration stay and no animations are
            // loaded.
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.BannerTextView, defStyle, 0);

        // In the order read here, styleable indices 0 to 3 are the in animation, the out
        // animation, the interval and the duration.
        animDuration = typedArray.getInteger(3,
                animDuration);
        switchInterval = typedArray.getInteger(2,
                switchInterval);

        int inAnimResId = typedArray
                .getResourceId(0,
                        R.anim.bannertextview_anim_in);
        int outAnimResId = typedArray
                .getResourceId(1,
                        R.anim.bannertextview_anim_out);
        typedArray.recycle();

        inAnimation = AnimationUtils.loadAnimation(getContext(),
                inAnimResId);
        outAnimation = AnimationUtils.loadAnimation(getContext(),
                outAnimResId);
        // animDuration is applied only to the default animations; custom animation resources keep
        // their own durations.
        if (inAnimResId == R.anim.bannertextview_anim_in
                && outAnimResId == R.anim.bannertextview_anim_out) {
            // 默认动画
            inAnimation.setDuration(animDuration);
            outAnimation.setDuration(animDuration);
        }

    }

    public void startAutoSwitch() {
        // Removing first leaves only one pending switch, so calling this twice does not double the
        // switching speed.
        mHandler.removeCallbacks(switchRunnable);
        mHandler.postDelayed(switchRunnable, switchInterval);
    }

    public void stopAutoSwitch() {
        mHandler.removeCallbacks(switchRunnable);
    }

    private void showNext() {
        if (null == adapter || adapter.getCount() == 0){
            return;
        }
        // Example with 3 items: the index runs 1, 2, 3, 4 and gives positions 1, 2, 0, 1. Odd
        // indices bind secondView and even ones bind firstView, so the view just bound is always
        // the one that was hidden.
        currentIndex++;
        if (currentIndex % 2 == 0) {//隐藏第二个
            bindItem(firstView, currentIndex % adapter.getCount());
            animateSwap(firstView, secondView);
            // Moves the outgoing view on top, so it animates out above the incoming one.
            bringChildToFront(secondView);
        } else {//隐藏第一个
            bindItem(secondView, currentIndex % adapter.getCount());
            animateSwap(secondView, firstView);
            bringChildToFront(firstView);
        }
    }

    private void animateSwap(final View inView, final View outView) {
        inView.startAnimation(inAnimation);
        // Both views are visible during the animation; the outgoing one is set to GONE when the in
        // animation ends.
        inView.setVisibility(VISIBLE);
        outView.startAnimation(outAnimation);
        outView.setVisibility(VISIBLE);
        //隐藏动画View
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                outView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    private void populate() {
        reset();
        if (null == adapter || adapter.getCount() == 0) {
            return;
        }
        createViews();
        // currentIndex is 0 after reset, so position 0 shows first. The second view stays unbound
        // until the first switch.
        bindItem(firstView, currentIndex);
        // With a single item there is no switching, and that one view stays in place.
        if (adapter.getCount() < 2) {
            return;
        }
        startAutoSwitch();
    }

    /**
     * 创建View用于切换动画
     */
    private void createViews() {
        firstView = adapter.onCreateView(this);
        secondView = adapter.onCreateView(this);
        addView(secondView);
        addView(firstView);
    }

    private void bindItem(View view, int position) {
        adapter.bind(view, position);
    }

    private void reset() {
        if (null != secondView) {
            secondView.clearAnimation();
        }
        if (null != firstView) {
            firstView.clearAnimation();
        }
        clearAnimation();
        // Drops both children; createViews then builds a fresh pair from the adapter.
        removeAllViews();

        stopAutoSwitch();
        currentIndex = 0;
    }

    public void setAdapter(BannerAdapter adapter) {
        // A null adapter is ignored, and the previous adapter and views stay.
        if (null == adapter){
            return;
        }
        this.adapter = adapter;
        // The observer setter is private to this class, so the adapter's notifyDataSetChanged
        // reaches populate, which rebuilds the views and restarts from position 0.
        this.adapter.setObserver(() -> onAdapterChanged());
        populate();
    }

    private void onAdapterChanged() {
        populate();
    }

    /**
     * Supplies the item count, creates item views (two per populate) and binds a view to a
     * position.
     */
    public static abstract class BannerAdapter {
        private ChangeObserver observer;

        private void setObserver(ChangeObserver observer) {
            this.observer = observer;
        }

        public void notifyDataSetChanged() {
            if (null != observer) {
                observer.onChanged();
            }
        }

        public abstract int getCount();

        public abstract View onCreateView(ViewGroup parent);

        public abstract void bind(View view, int position);
    }
}
