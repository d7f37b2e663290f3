/*
 * Shows a dialog built from the dialog_forgot_pass layout whose single confirm button notifies an
 * optional listener and then closes the dialog; touches outside the dialog do not dismiss it.
 */
package com.calmeto.main.view.password;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import free.speedvpn.video.downloader.R;

// 忘记密码弹窗
public class ForgotPassDialog extends Dialog {
    private OnConfirmListener confirmListener;

    public ForgotPassDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot_pass);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.forgot_pass_confirm).setOnClickListener(this::onConfirmClick);
    }

    /**
     * The listener runs before dismiss, so it sees the dialog still showing; with no listener set,
     * the button just closes the dialog.
     */
    private void onConfirmClick(View view) {
        if (confirmListener != null)
            confirmListener.onConfirm();
        dismiss();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
