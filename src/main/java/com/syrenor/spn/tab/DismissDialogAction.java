/*
 * Shared cancel-button callback with no state: invoke dismisses the given dialog and returns Unit,
 * leaving any result reporting to the dialog's dismiss listener. The single DISMISS instance is
 * reused for every dialog.
 */
package com.syrenor.spn.tab;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.ui.CustomDialog;

final class DismissDialogAction extends Lambda<Unit> implements Function1<CustomDialog, Unit> {
    public static final DismissDialogAction DISMISS = new DismissDialogAction();

    DismissDialogAction() {
        super(1);
    }

    @Override
    public Unit invoke(CustomDialog customDialog) {
        dismissDialog(customDialog);
        return Unit.INSTANCE;
    }

    public final void dismissDialog(CustomDialog customDialog) {
        customDialog.dismiss();
    }
}
