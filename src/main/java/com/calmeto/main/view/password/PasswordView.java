/*
 * Combines a PasswordEditText and a PasswordKeyBoard from one inflated layout. Every keyboard
 * change is copied into the edit text, and an entry of exactly four characters is reported to the
 * listener. showError shakes the entry for one second and locks input; while locked, key presses
 * clear the keyboard buffer instead of updating the display, and clearError unlocks it afterwards.
 * resetPasswordDelayed empties both views 200ms later.
 */
package com.calmeto.main.view.password;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import free.speedvpn.video.downloader.R;

/**
 * 密码View，包含键盘和输入框
 */
public class PasswordView extends RelativeLayout {
    private PasswordEditText passwordEdit;
    private PasswordKeyBoard keyBoard;
    private boolean initialized = false;
    private OnPasswordFinishListener listener;

    public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mContext must be assigned before init, because init inflates the layout with it.
        this.mContext = context;
        init();
    }

    public void setPassClickListener(OnPasswordFinishListener listener) {
        this.listener = listener;
    }

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Context mContext;

    /**
     * 初始化Pass View
     */
    private void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The layout is inflated with a null parent and then added as a child, so the inflater
        // does not apply the layout root's params.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_password_layout, null);
        passwordEdit = contentView.findViewById(R.id.password_key_edit);
        keyBoard = contentView.findViewById(R.id.password_key_board);

        keyBoard.setOnKeyBoardClickListener(this::onKeyInput);
        addView(contentView);
    }

    private boolean locked;

    /**
     * 输入密码的回调
     */
    private void onKeyInput(String inputText) {
        if (locked) {
            // While locked, the keyboard buffer is emptied so that digits pressed during the shake
            // are discarded, and the edit text keeps its previous text.
            keyBoard.clearInput();
            return;
        }
        passwordEdit.setText(inputText);
        if (null != listener) {
            // Only a length of exactly 4 triggers the callback, so deleting from 5 characters back
            // to 4 triggers it again.
            if (inputText.length() == 4) {
                listener.onPasswordFinish(inputText);
            }
        }
    }

    public void setShow(boolean show) {
        passwordEdit.setShow(show);
    }

    public void resetPasswordDelayed() {
        passwordEdit.postDelayed(PasswordView.this::resetPassword, 200);
    }

    private void resetPassword() {
        passwordEdit.setText("");
        keyBoard.clearInput();
    }

    public void showError() {
        locked = true;
        passwordEdit.setNormalColor(getResources().getColor(R.color.privacy_pass_wrong_color));
        ObjectAnimator animator = ObjectAnimator.ofFloat(passwordEdit, "translationX",
                0, -50, 50, -50, 50, -50, 50, 0);
        animator.setDuration(1000);
        animator.start();
        // Unlocks after the same 1000ms that the shake animation runs.
        passwordEdit.postDelayed(this::clearError, 1000);
    }

    private void clearError() {
        locked = false;
        passwordEdit.setNormalColor(getResources().getColor(R.color.transparent_black_54));
        passwordEdit.postInvalidate();
    }

    public interface OnPasswordFinishListener {
        void onPasswordFinish(String password);
    }
}
