/*
 * Shows a dialog asking whether to delete a file, or, when built with the description flag, also
 * offering to hide it instead. onCreate inflates the layout and preselects delete. The radio
 * listener keeps deleteSelected, the confirm button text and both radio text colours in step.
 * Confirm passes deleteSelected to the optional OnConfirmListener and then dismisses; cancel only
 * dismisses.
 */
package com.calmeto.main.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

public class DeleteFileDialog extends Dialog implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener{

    /**
     * Kept only to resolve the dimmed text colour resource when the selection changes.
     */
    private Context mContext;

    /**
     * Fixed at construction; decides whether the description text and the hide option are shown.
     */
    private final boolean showDescription;
    private RadioButton deleteRadio, hideRadio;
    private TextView confirmButton;
    /**
     * True for delete and false for hide; this is the value handed to the listener on confirm.
     */
    private boolean deleteSelected;


    public DeleteFileDialog(Context context, boolean description) {
        super(context);
        this.mContext = context;
        this.showDescription = description;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_delete_file);
        // A tap outside the dialog does not close it, so the choice is made through its buttons.
        setCanceledOnTouchOutside(false);
        TextView content = findViewById(R.id.delete_file_content);
        TextView cancelButton = findViewById(R.id.delete_file_cancel);
        confirmButton = findViewById(R.id.delete_file_confirm);
        RadioGroup radioGroup = findViewById(R.id.delete_file_delete_group);
        deleteRadio = findViewById(R.id.delete_file_delete);
        hideRadio = findViewById(R.id.delete_file_hide);
        // The initial check happens before the change listener is registered, so onCheckedChanged
        // does not run for it and the flag is set by hand to match.
        radioGroup.check(R.id.delete_file_delete);
        deleteSelected = true;

        if (showDescription) {
            content.setText(R.string.delete_file_dialog_desc);
            hideRadio.setVisibility(View.VISIBLE);
        }

        radioGroup.setOnCheckedChangeListener(this);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.delete_file_delete:
                deleteSelected = true;
                confirmButton.setText(R.string.grid_site_long_pop_delete);
                deleteRadio.setTextColor(0xFFFF6D00);
                hideRadio.setTextColor(mContext.getResources().getColor(R.color.transparent_black_60));
                break;
            case R.id.delete_file_hide:
                deleteSelected = false;
                confirmButton.setText(R.string.hide);
                deleteRadio.setTextColor(mContext.getResources().getColor(R.color.transparent_black_60));
                hideRadio.setTextColor(0xFFFF6D00);
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_file_cancel:
                dismiss();
                break;
            case R.id.delete_file_confirm:
                // The listener is optional; confirm still dismisses when none is set.
                if (null != onConfirmListener) {
                    onConfirmListener.onConfirm(deleteSelected);
                }
                dismiss();
                break;

            default:
                break;
        }
    }


    private OnConfirmListener onConfirmListener;

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    /**
     * Receives true when delete was chosen and false when hide was chosen.
     */
    public interface OnConfirmListener {
        void onConfirm(boolean deleteSelected);
    }
}
