/*
 * A dialog with a settings button, a close button and an optional check box. The settings button
 * runs the action given to the constructor and then dismisses. The check box toggles its selected
 * state, stores that state under a preference key and recolors its text to match.
 */
package com.calmeto.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

public class FloatPermissionDialog extends DialogFragment {

    private Runnable settingsAction;
    private boolean showCheckBox;

    /**
     * Leaves settingsAction null and showCheckBox false, so the settings button only dismisses and
     * the check box stays hidden. This is the constructor the framework uses when it recreates the
     * fragment.
     */
    public FloatPermissionDialog() {
    }

    public FloatPermissionDialog(Runnable settingsAction, boolean showCheckBox) {
        this.settingsAction = settingsAction;
        this.showCheckBox = showCheckBox;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_float_permission, container);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.go_to_settings).setOnClickListener(this::onSettingsClick);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.check_box).setOnClickListener(FloatPermissionDialog::onCheckBoxClick);
        view.findViewById(R.id.check_box).setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    }

    private void onSettingsClick(View view) {
        if (settingsAction != null) {
            settingsAction.run();
        }
        // Allows state loss when dismissing, while the close button uses plain dismiss.
        dismissAllowingStateLoss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private static void onCheckBoxClick(View view) {
        // The value stored and the text color both follow the state after the toggle.
        view.setSelected(!view.isSelected());
        Prefs.putBoolean("mmkv_key_never_ask_for_float_permission", view.isSelected());
        ((TextView) view).setTextColor(view.isSelected() ? 0xFFFF6D00 : 0xFF757575);
    }
}
