/*
 * Base for full-screen bottom menus shown in a PopupWindow over the activity's decor view. show()
 * inflates a shared frame with a dim background and a container, lets the subclass fill the
 * container, then hands off to a delegate that creates and shows the window. After the first
 * layout pass, the background fades in and the container slides up from below. dismiss(true) plays
 * a reverse animation before closing the window, while dismiss(false) closes it at once. The
 * animating flag blocks overlapping show and animated dismiss calls, and a static set of class
 * names marks which subclasses currently have a window open.
 */
package com.syrenor.spn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.syrenor.util.DisplayUtils;

import free.speedvpn.video.downloader.R;

import java.util.HashSet;
import java.util.Set;

public abstract class PopupMenuBase implements View.OnClickListener {
    /**
     * A class name is added after a successful show and removed in the window's dismiss callback.
     * While it is present, every instance of that subclass reports isShowing() true, so their
     * show() returns false.
     */
    public static Set<String> runningPopupClasses = new HashSet<>();
    /**
     * Animation lengths in milliseconds; showing takes 200 and hiding 150.
     */
    private final int showDuration = 200;
    private final int hideDuration = 150;
    public boolean pendingShow = false;
    private Activity mActivity;
    private PopupDelegate delegate;
    private boolean darkMode;
    private boolean animating;
    private View rootView;
    private View backgroundView;
    private ViewGroup containerLayout;
    /**
     * When false, dismiss() returns false and the popup window ignores its own dismiss calls,
     * including those from delegate.dismissNow().
     */
    private boolean cancelable = true;
    private boolean dismissible = true;


    public PopupMenuBase(Activity activity) {
        this.mActivity = activity;
        delegate = new DefaultPopupDelegate();
    }

    /**
     * Returns false while an animation runs, or when this instance or another instance of the same
     * subclass is showing.
     */
    public boolean show() {
        if (animating || isShowing()) {
            return false;
        }

        // A fresh view tree is inflated on each show, so fillContent rebuilds the subclass content
        // every time.
        rootView = View.inflate(getContext(), R.layout.popup_menu_base, null);
        backgroundView = rootView.findViewById(R.id.base_menu_bg_view);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    dismiss(true);
                }
            }
        });
        containerLayout = (ViewGroup) rootView.findViewById(R.id.base_menu_container_layout);
        // Making the container clickable keeps taps on the menu itself from reaching the
        // background view, which dismisses when cancelable.
        containerLayout.setClickable(true);
        // Both views stay invisible until the fade-in animation starts, so nothing is drawn at the
        // final position before the slide begins.
        backgroundView.setVisibility(View.INVISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);

        fillContent(containerLayout);

        boolean result = delegate.show();
        // The theme always resets to light after showing, so a caller wanting dark mode must call
        // setDarkMode(true) after show().
        setDarkMode(false);
        return result;
    }

    public boolean dismiss(boolean animate) {
        // An animated dismiss is refused mid-animation, but a non-animated one still goes through
        // and closes the window immediately.
        if (!dismissible || (animating && animate) || !isShowing()) {
            return false;
        }

        if (animate) {
            animateOut();
        } else {
            delegate.dismissNow();
        }
        return true;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    private void fadeIn() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 1);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(showDuration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The views become visible only here, when the animation actually starts after the
                // first layout pass.
                animating = true;
                backgroundView.setVisibility(View.VISIBLE);
                containerLayout.setVisibility(View.VISIBLE);
                onShowStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                backgroundView.setAlpha(1);
                onShowEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled fade leaves the same end state as a finished one, so animating
                // cannot stay stuck at true.
                animating = false;
                backgroundView.setAlpha(1);
                onShowEnd();
            }
        });
        anim.start();
    }

    private void slideIn() {
        // Starts one container height below the rest position; for example, a 600 px menu moves
        // from translationY 600 to 0. The height is valid because this runs from the global layout
        // callback.
        ObjectAnimator anim = ObjectAnimator.ofFloat(containerLayout, "translationY", containerLayout.getHeight(), 0);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.setDuration(showDuration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerLayout.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                containerLayout.setTranslationY(0);
            }
        });
        anim.start();
    }

    private void animateOut() {
        // One progress value p from 0 to 1 drives both views: alpha is 1 - p and translation is
        // height * p. With a 600 px container at p = 0.5, that gives alpha 0.5 and a 300 px
        // offset.
        ValueAnimator val = ValueAnimator.ofFloat(0f, 1f);
        val.setDuration(hideDuration);
        val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                if (backgroundView != null) {
                    backgroundView.setAlpha(1 - progress);
                }
                if (containerLayout != null) {
                    containerLayout.setTranslationY(containerLayout.getHeight() * progress);
                }
            }
        });
        val.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // Both cancel and end close the window, so an interrupted hide still finishes the
            // dismissal.
            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                delegate.dismissNow();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                delegate.dismissNow();
            }
        });
        val.start();
    }

    public boolean isShowing() {
        return delegate.isShowing();
    }

    public void setDarkMode(boolean night) {
        darkMode = night;
        applyBackground(night);
    }

    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Does nothing before show() has inflated rootView. The drawable is chosen from the darkMode
     * field, which setDarkMode stores before calling here.
     */
    public void applyBackground(boolean darkMode) {
        if(rootView != null){
            View rootContainer = rootView.findViewById(R.id.menu_root_view);
            if (rootContainer != null) {
                rootContainer.setBackgroundResource(this.darkMode ? R.drawable.popup_menu_bg_night : R.drawable.popup_menu_bg);
            }
        }
    }

    protected void onShowStart() {
    }

    protected void onShowEnd() {
    }

    @Override
    public void onClick(View v) {
    }

    public void onDismiss() {
    }

    public abstract void fillContent(ViewGroup layout);

    private interface PopupDelegate {
        boolean show();

        boolean dismissNow();

        boolean isShowing();
    }

    private class DefaultPopupDelegate implements PopupWindow.OnDismissListener, PopupDelegate {
        private PopupWindow popupWindow;

        @Override
        public boolean isShowing() {
            // The && binds first, so this is true if this instance's window is showing or if any
            // instance of the same subclass is registered in the static set.
            return popupWindow != null && popupWindow.isShowing() || runningPopupClasses.contains(PopupMenuBase.this.getClass().getName());
        }

        @Override
        public boolean show() {

            // Overriding dismiss makes outside touches, back presses and dismissNow all no-ops
            // while dismissible is false.
            popupWindow = new PopupWindow(PopupMenuBase.this.getContext()){
                @Override
                public void dismiss() {
                    if (dismissible){
                        super.dismiss();
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lets the content lay out behind the system bars, so the dim background can cover
                // the full screen.
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setClippingEnabled(false);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setContentView(rootView);
            popupWindow.setOnDismissListener(this);
            try {
                // The height is cut to the bottom of the visible display frame when that is no
                // larger than DisplayUtils.getLongSideByOrientation. For example, a frame bottom
                // of 1800 against 2000 gives an 1800 px window.
                int[] bound = getDisplayBounds();
                int boundHeight = DisplayUtils.getLongSideByOrientation(PopupMenuBase.this.getContext());
                if (bound[3] <= boundHeight){
                    popupWindow.setHeight(bound[3]);
                }
                // Any exception while sizing or showing makes show() return false without
                // registering the class.
                popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
                popupWindow.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        fadeIn();
                        slideIn();
                        // The listener removes itself, so the show animations run once per show
                        // and not on later layout passes.
                        popupWindow.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }catch (Exception e){
                return false;
            }

            runningPopupClasses.add(PopupMenuBase.this.getClass().getName());
            return true;
        }

        @Override
        public boolean dismissNow() {
            // Exceptions from the window are swallowed, and true is returned in every case.
            try {
                popupWindow.dismiss();
            }catch (Exception e){}

            return true;
        }

        @Override
        public void onDismiss() {
            // Unregisters the class before calling the subclass hook, so the hook already sees
            // isShowing() as false for this class.
            runningPopupClasses.remove(PopupMenuBase.this.getClass().getName());
            PopupMenuBase.this.onDismiss();
        }

        private int[] getDisplayBounds() {
            Rect rect = new Rect();
            mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Only index 3, the visible frame's bottom edge, is read by show().
            return new int[]{0, 0, rect.right, rect.bottom};
        }
    }
}
