/*
 * Kotlin no-argument function object that LoginAuthManager schedules through BusyManager; when
 * run, it shows the captured dialog with a fixed tag and returns Unit, ignoring a null dialog.
 */
package com.syrenor.spn.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.ui.CustomDialog;

final class ShowSaveAlertCallback extends Lambda implements Function0 {
    final CustomDialog dialog;

    ShowSaveAlertCallback(CustomDialog dialog) {
        super(0);
        this.dialog = dialog;
    }

    @Override
    public Object invoke() {
        showPathAlert();
        return Unit.INSTANCE;
    }

    public final void showPathAlert() {
        if (null != this.dialog) {
            this.dialog.showWithTag("path_select_alert");
        }
    }
}
