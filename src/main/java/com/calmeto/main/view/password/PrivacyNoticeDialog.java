/*
 * Shows a privacy notice dialog in the R.style.dialog theme unless another theme is given. Its
 * confirm button calls the optional listener, which reuses ForgotPassDialog's listener type, and
 * then closes the dialog. Unlike the other dialogs here, it does not turn off
 * cancel-on-touch-outside.
 */
package com.calmeto.main.view.password;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import free.speedvpn.video.downloader.R;

// 隐私提示弹窗
public class PrivacyNoticeDialog extends Dialog {

    private ForgotPassDialog.OnConfirmListener confirmListener;

    public PrivacyNoticeDialog(Context context) {
        this(context, R.style.dialog);
    }

    public PrivacyNoticeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setConfirmListener(ForgotPassDialog.OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy_notice);
        findViewById(R.id.privacy_notice_confirm).setOnClickListener(this::onConfirmClick);
    }

    private void onConfirmClick(View view) {
        if (confirmListener != null)
            confirmListener.onConfirm();
        dismiss();
    }
}
