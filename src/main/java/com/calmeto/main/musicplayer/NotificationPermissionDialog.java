/*
 * Shows a centered, title-less dialog about notification access with a cancel button, a confirm
 * button whose action the caller supplies, and a "don't ask again" checkbox row. The constructor
 * builds the dialog once. Callers chain setOnSureClickListener and then call showDialog. On each
 * close, the dismiss listener writes the inverse of the checkbox to shared preferences: an
 * unchecked box means keep asking and a checked box means stop.
 */
package com.calmeto.main.musicplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.SharedPrefs;

public class NotificationPermissionDialog implements DialogInterface.OnDismissListener {

    private Dialog notifAccessDlg;
    /**
     * Guards initView so the views and listeners are wired at most once per instance.
     */
    private boolean isinit = false;
    private TextView sureTv;
    private CheckBox noNotifyCheckBox;

    public NotificationPermissionDialog(Context context) {
        initView(context);
    }

    private void initView(Context context){

        if(isinit) return;
        else isinit = true;

        notifAccessDlg = new Dialog(context, R.style.ActionSheetDialogStyle);
        notifAccessDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_notification_permission, null);
        notifAccessDlg.setContentView(dialogView);
        Window dialogWindow = notifAccessDlg.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(params);
        TextView cancelTv = dialogView.findViewById(R.id.cancel_btn);
        sureTv = dialogView.findViewById(R.id.sure_btn);

        cancelTv.setOnClickListener(this::onCancelClick);
        notifAccessDlg.setOnDismissListener(this);

        // The row, checkbox and label are looked up by id and may be absent from the layout, hence
        // the null checks. Tapping anywhere on the row flips the checkbox, which then fires the
        // style listener.
        LinearLayout noNotifyLayout = dialogView.findViewById(R.id.no_notify_layout);
        noNotifyCheckBox = dialogView.findViewById(R.id.no_notify_check_box);
        TextView noNotifyTv = dialogView.findViewById(R.id.no_notify_tv);
        if(noNotifyLayout != null) {
            noNotifyLayout.setOnClickListener(this::onNoNotifyLayoutClick);
        }
        if(noNotifyCheckBox != null) {
            noNotifyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateCheckedStyle(noNotifyTv, buttonView, isChecked));
        }
    }

    private void onCancelClick(View v){
        dismiss();
    }

    private void onNoNotifyLayoutClick(View v){
        toggleCheckBox(noNotifyCheckBox);
    }

    /**
     * Checked shows the filled radio drawable and a fully opaque label; unchecked shows the empty
     * drawable and dims the label to half opacity.
     */
    private void updateCheckedStyle(TextView noNotifyTv, CompoundButton buttonView, boolean checked){

        if (checked) {
            noNotifyCheckBox.setBackgroundResource(R.drawable.icon_radio_button_checked);
            noNotifyTv.setAlpha(1f);
        } else {
            noNotifyCheckBox.setBackgroundResource(R.drawable.icon_radio_button_unchecked);
            noNotifyTv.setAlpha(0.5f);
        }
    }

    /**
     * The confirm button does not close the dialog by itself, so the supplied listener must call
     * dismiss if the dialog should close. Returns this for chaining.
     */
    public NotificationPermissionDialog setOnSureClickListener(View.OnClickListener clickListener){
        if(sureTv != null) {
            sureTv.setOnClickListener(clickListener);
        }
        return this;
    }

    public void showDialog(){

        if(notifAccessDlg != null) {
            notifAccessDlg.show();
        }
    }

    public void dismiss(){

        if(notifAccessDlg != null) {
            notifAccessDlg.dismiss();
        }
    }

    /**
     * Runs on every close, including the cancel button and an explicit dismiss, so the preference
     * is written however the dialog ends.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(noNotifyCheckBox != null) {
            SharedPrefs.saveDownData(DvbApplication.getContext(), "KEY_ASKFOR_NOTIFICATION_NEW", Boolean.valueOf(!noNotifyCheckBox.isChecked()));
        }
    }

    private void toggleCheckBox(CheckBox checkBox){
        checkBox.setChecked(!checkBox.isChecked());
    }
}
