/*
 * Shows a confirmation dialog. Its title, message and confirm label are stored through setters
 * before display and applied to the inflated layout in onViewCreated. A null or empty title or
 * message hides that view, while an empty button label keeps the text from the layout. Either
 * button runs its listener, if one is set, and then dismisses. show adds the fragment with a
 * transaction that allows state loss and prints any failure instead of throwing it. onStart sizes
 * the window each time the dialog starts.
 */
package com.calmeto.main.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import free.speedvpn.video.downloader.R;

public class AffirmDialogF extends DialogFragment {
    /**
     * Run by the confirm button before dismissal; when null, the button only closes the dialog.
     */
    private ConfirmListener confirmListener;
    /**
     * Read by the cancel button. It shares the ConfirmListener type, so its onConfirm call stands
     * for a cancel.
     */
    private ConfirmListener cancelListener;
    /**
     * These texts are read only in onViewCreated, so a setter must run before the view is created
     * for its value to appear.
     */
    private String contentText;
    private String titleText;
    private String confirmText;
    private String cancelText;

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame, so the layout and the style supply the
        // whole look. setStyle must be called in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.DialogFullTransparentAddUp);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // Window settings are applied again on every start, so the width follows the display
        // metrics read at that moment.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = window.getAttributes();
        // Width is 80% of the display width. For example, a display 1080 pixels wide gives
        // (int)(1080 * 0.8) = 864 pixels.
        params.width = (int) (dm.widthPixels * 0.8);
        params.height = (int) (dm.heightPixels * 0.4);
        // The height that is finally set is WRAP_CONTENT, so the window is as tall as the layout
        // needs; the 40% value from the line above is replaced.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // getAttributes returns WindowManager.LayoutParams, so the cast only restores that type.
        // setAttributes pushes the new width and height to the window.
        window.setAttributes((WindowManager.LayoutParams) params);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        return inflater.inflate(R.layout.dialog_affirm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleTv = view.findViewById(R.id.titleTv);
        TextView contentTv = view.findViewById(R.id.contentTv);
        // A null or empty title hides the title view with GONE, so the layout keeps no space for
        // it. The message below is handled the same way.
        if (titleText != null && !titleText.equals("")) {
            titleTv.setText(titleText);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (contentText != null && !contentText.equals("")) {
            contentTv.setText(contentText);
        } else {
            contentTv.setVisibility(View.GONE);
        }
        TextView cancelTv = view.findViewById(R.id.login_timeout_cancel);
        TextView confirmTv = view.findViewById(R.id.login_timeout_confirm);
        // Unlike the title and message, an empty confirm or cancel label leaves the button visible
        // with its text from the layout.
        if (confirmText != null && !confirmText.equals("")) {
            confirmTv.setText(confirmText);
        }
        if (cancelText != null && !cancelText.equals("")) {
            cancelTv.setText(cancelText);
        }
        cancelTv.setOnClickListener(view1 -> onCancelClick(view1));
        confirmTv.setOnClickListener(view1 -> onConfirmClick(view1));
    }

    private void onCancelClick(View view) {
        if (cancelListener != null) {
            cancelListener.onConfirm();
        }
        // dismissAllowingStateLoss lets a click close the dialog even after the host has saved its
        // state, where plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void onConfirmClick(View view) {
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Replaces DialogFragment.show so the add is committed with commitAllowingStateLoss, and
     * showing after the host saved its state does not throw. Any exception from the transaction is
     * printed and swallowed.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A callback with no arguments, used by both buttons.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
