/*
 * Shows a floating add button (a DragView) in a frameless, transparent dialog window pinned to the
 * bottom right. onCreate sets the style, onStart makes the dialog cancelable and sizes its window,
 * and onViewCreated checks the arguments and styles the button. A missing arguments bundle or a
 * missing or wrong-length "xyScreenSize_anchor" array makes the dialog dismiss itself. onResume
 * starts the loading animation on the first resume only. onDestroy stops that animation and calls
 * the dismiss listener.
 */
package com.calmeto.main.myfile;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.spn.downwebvideo.DragView;
import com.common.unit.DebugConfig;

import free.speedvpn.video.downloader.R;

public class AddTaskMenuDialogF extends DialogFragment {

    /**
     * Records the window height requested by adjustWindow.
     */
    private int dialogHeight;
    /**
     * Makes the start-up work in onResume run on the first resume only.
     */
    boolean firstResume = true;
    private ImageView loadingImage;
    private AddTaskMenuDialogF.OnDismissListener dismissListener;
    private ImageView dragImage;

    /**
     * Its close() is called from onDestroy.
     */
    public interface OnDismissListener {
        void close();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DebugConfig.log("200713p-LoadingDialogFragment-onCreate-01->");
        super.onCreate(savedInstanceState);
        // No frame plus the transparent theme leaves only the inflated layout visible.
        setStyle(AddTaskMenuDialogF.STYLE_NO_FRAME, R.style.DialogFullTransparent);
    }

    @Override
    public void onStart() {
        DebugConfig.log("200713p-LoadingDialogFragment-onStart-01->");
        super.onStart();
        setCancelable(true);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // getDialog() can be null here; adjustWindow then returns without changes.
        adjustWindow(getDialog());
    }

    private void adjustWindow(Dialog adDialog) {
        if (adDialog == null)
            return;
        Window window = adDialog.getWindow();
        // Anchors the window to the bottom-right corner.
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int dialogWidth = (int) (dm.widthPixels);
        // Replaces the window's enter and exit animations with the AnimaNull style.
        window.setWindowAnimations(R.style.AnimaNull);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width and height are twice the screen size; a 1080×2340 screen asks for a 2160×4680
        // window.
        params.width = (int) (dialogWidth * 2); // 宽度
        params.height = (int) (dm.heightPixels * 2);
        dialogHeight = params.height;

        window.setAttributes(params);
        // A transparent background keeps the oversized window from covering the screen with
        // colour.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // 开启动画
    private void startAnimation(ImageView imageView) {
        // A null view is a no-op. The resource is set and then cast, so it must be an animation
        // drawable or the cast throws.
        if (imageView != null) {
            imageView.setImageResource(R.drawable.progress_loading_anim);
            Drawable drawable = imageView.getDrawable();
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();
        }
    }

    // 停止动画
    private void stopAnimation(ImageView imageView) {
        // A null view is a no-op; the same resource is set again before stop() is called.
        if (imageView != null) {
            imageView.setImageResource(R.drawable.progress_loading_anim);
            Drawable drawable = imageView.getDrawable();
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
        }
    }

    @Override
    public void onResume() {
        DebugConfig.log("200713p-LoadingDialogFragment-onResume-01->");
        super.onResume();
        // 开启动画
        if (firstResume) {
            firstResume = false;
            startAnimation(loadingImage);
            if (dragImage != null) {
                dragImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the dialog adds the view itself.
        return inflater.inflate(R.layout.download_add_task_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        DebugConfig.log("2001124p-ListDownDialogFragment-onViewCreated-01->");
        super.onViewCreated(view, savedInstanceState);
        // State-loss dismissal works even if the host has already saved its state.
        if (getArguments() == null) {
            dismissAllowingStateLoss();
            return;
        }

        DebugConfig.log("200713p-ListDownDialogFragment-onViewCreated-02->");

        int[] xywh_param = getArguments().getIntArray("xyScreenSize_anchor");
        // Exactly four ints are required. A null array or one with three entries closes the
        // dialog.
        if (xywh_param == null || xywh_param.length != 4) {
            dismissAllowingStateLoss();
            return;
        }
        DebugConfig.log("200713p-ListDownDialogFragment-onViewCreated-03->");
        final DragView mDragView = view.findViewById(R.id.mDragView);
        // Styles the drag view as a yellow circle with a white, centred add icon.
        mDragView.setBackgroundResource(R.drawable.bg_circle_yellow);
        mDragView.setImageResource(R.drawable.ic_icon_add_large);
        mDragView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        mDragView.setScaleType(ImageView.ScaleType.CENTER);

        mDragView.setVisibility(View.VISIBLE);
        mDragView.setFinalShow(true);
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        try {
            // The tag is this instance's toString(), and the caller's tag is ignored. Each
            // instance therefore gets its own tag, and showing it twice adds it only once.
            String addTag = "" + this;
            boolean isAdded = isAdded();
            if (!isAdded && (fragmentManager.findFragmentByTag(addTag) == null)) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(this, addTag);
                // Does not throw after the host saved state. Any failure in the transaction is
                // caught and printed.
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Exceptions here are caught so super.onDestroy() always runs.
        try {
            stopAnimation(loadingImage);
            if (dismissListener != null) {
                dismissListener.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
