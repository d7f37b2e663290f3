/*
 * Attached as the dismiss listener of the save-password dialog, it reports cancel to the web view
 * result handler each time the dialog is dismissed, and does nothing when the handler is null. The
 * cancel button reaches the handler only this way, since that button merely dismisses.
 */
package com.syrenor.spn.tab;

import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

import com.tx.webkit.extension.WebviewResultHandler;

final class DismissCancelListener implements DialogInterface.OnDismissListener {
    final Ref.ObjectRef<Context> context;
    final WebviewResultHandler handler;
    final boolean update;

    DismissCancelListener(Ref.ObjectRef<Context> objectRef, boolean update, WebviewResultHandler webviewResultHandler) {
        this.context = objectRef;
        this.update = update;
        this.handler = webviewResultHandler;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        WebviewResultHandler webviewResultHandler = this.handler;
        if (webviewResultHandler != null) {
            webviewResultHandler.cancel();
        }
    }
}
