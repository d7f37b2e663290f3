/*
 * Shows a dialog from the dialog_not_file layout with a confirm button and a cancel button. Only
 * confirm calls the optional listener, both buttons close the dialog, and touches outside are
 * ignored.
 */
package com.calmeto.main.view.password;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

public class NotFileDialog extends Dialog {
    /**
     * Stays null until setConfirmListener is called; it is read at click time, so it can be set
     * before or after the dialog is shown.
     */
    private OnConfirmListener confirmListener;

    public NotFileDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_not_file);
        setCanceledOnTouchOutside(false);
        TextView confirm =  findViewById(R.id.not_file_confirm);
        TextView cancel =  findViewById(R.id.not_file_cancel);
        confirm.setOnClickListener(this::onConfirmClick);
        cancel.setOnClickListener(this::onCancelClick);
    }

    private void onConfirmClick(View view) {
        if (confirmListener != null)
            confirmListener.onConfirm();
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
