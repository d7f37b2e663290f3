/*
 * Dialog fragment that builds an AlertDialog from its arguments bundle. newInstance packs the
 * title, message, optional layout resource and button texts into the bundle. onCreateDialog reads
 * them back whenever the dialog is created, including after the fragment is recreated, so no state
 * lives in fields. The buttons have no listeners, so pressing one only dismisses the dialog.
 */
package org.pridevex.libretorrent.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An alert with a title, a message, an optional layout and up to three buttons; each button
 * closes it.
 */
public class BaseAlertDialog extends DialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreateDialog; both must use these same constants.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_LAYOUT_ID = "layout_id";
    private static final String TAG_POSITIVE_TEXT = "positive_text";
    private static final String TAG_NEGATIVE_TEXT = "negative_text";
    private static final String TAG_NEUTRAL_TEXT = "neutral_text";

    /** A new dialog; layoutId 0 for none, a null button text for no such button. */
    public static BaseAlertDialog newInstance(String title, String message, int layoutId, String positiveText,
            String negativeText, String neutralText, boolean cancelable) {
        BaseAlertDialog dialog = new BaseAlertDialog();
        Bundle args = new Bundle();
        args.putString(TAG_TITLE, title);
        args.putString(TAG_MESSAGE, message);
        args.putInt(TAG_LAYOUT_ID, layoutId);
        args.putString(TAG_POSITIVE_TEXT, positiveText);
        args.putString(TAG_NEGATIVE_TEXT, negativeText);
        args.putString(TAG_NEUTRAL_TEXT, neutralText);
        // Values kept in the arguments are restored when the framework recreates the fragment,
        // which plain fields would lose.
        dialog.setArguments(args);
        // When false, back presses and outside touches do not close the dialog, so only a button
        // does.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws if the fragment was created without arguments, as happens when newInstance is
        // bypassed.
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(TAG_TITLE))
                .setMessage(args.getString(TAG_MESSAGE));
        int layoutId = args.getInt(TAG_LAYOUT_ID);
        // getInt returns 0 for a missing key as well, so 0 always means no custom view.
        if (layoutId != 0) {
            // The layout is inflated without a parent, so its root layout params are dropped and
            // the dialog sizes it.
            builder.setView(LayoutInflater.from(requireActivity()).inflate(layoutId, null));
        }
        // A null text skips the button, while an empty string still adds one with no label.
        if (args.getString(TAG_POSITIVE_TEXT) != null) {
            builder.setPositiveButton(args.getString(TAG_POSITIVE_TEXT), null);
        }
        if (args.getString(TAG_NEGATIVE_TEXT) != null) {
            builder.setNegativeButton(args.getString(TAG_NEGATIVE_TEXT), null);
        }
        if (args.getString(TAG_NEUTRAL_TEXT) != null) {
            builder.setNeutralButton(args.getString(TAG_NEUTRAL_TEXT), null);
        }
        return builder.create();
    }
}
