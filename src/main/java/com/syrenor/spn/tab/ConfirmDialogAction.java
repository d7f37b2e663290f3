/*
 * Serves as the confirm-button callback of the save-password dialog that TabExtensionClient
 * builds. It reports confirm to the optional web view result handler and then dismisses the
 * dialog. It returns Unit so that it fits the Kotlin Function1 shape that setConfirmButton takes.
 */
package com.syrenor.spn.tab;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.syrenor.spn.ui.CustomDialog;
import com.tx.webkit.extension.WebviewResultHandler;

final class ConfirmDialogAction extends Lambda<Unit> implements Function1<CustomDialog, Unit> {
    final Ref.ObjectRef<Context> context;
    final WebviewResultHandler handler;
    final boolean update;

    ConfirmDialogAction(Ref.ObjectRef<Context> objectRef, boolean update, WebviewResultHandler webviewResultHandler) {
        super(1);
        this.context = objectRef;
        this.update = update;
        this.handler = webviewResultHandler;
    }

    @Override
    public Unit invoke(CustomDialog customDialog) {
        confirmAndDismiss(customDialog);
        return Unit.INSTANCE;
    }

    public final void confirmAndDismiss(CustomDialog customDialog) {
        // Any Throwable from confirm or dismiss is caught and only printed, so the dialog's click
        // handling never sees it; if confirm throws, dismiss is skipped and the dialog stays open.
        try {
            WebviewResultHandler webviewResultHandler = this.handler;
            if (webviewResultHandler != null) {
                webviewResultHandler.confirm();
            }
            customDialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
