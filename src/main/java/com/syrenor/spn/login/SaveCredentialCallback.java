/*
 * Kotlin one-argument function object used as the save dialog's confirm action: it writes the
 * captured item to the shared login database, dismisses the dialog and returns Unit.
 */
package com.syrenor.spn.login;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.syrenor.spn.ui.CustomDialog;

final class SaveCredentialCallback extends Lambda implements Function1 {
    final Context context;
    final Ref.BooleanRef updated;
    final Ref.ObjectRef item;

    SaveCredentialCallback(Context context, Ref.BooleanRef updated, Ref.ObjectRef item) {
        super(1);
        this.context = context;
        this.updated = updated;
        this.item = item;
    }

    @Override
    public Object invoke(Object dialog) {
        this.saveItem((CustomDialog)dialog);
        return Unit.INSTANCE;
    }

    public final void saveItem(final CustomDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");

        // Any failure is printed; dismiss then is skipped, so the dialog stays open.
        try {
            LoginAuthDatabase db = LoginAuthManager.getDatabase(LoginAuthManager.shared);
            // The write is skipped before init; an existing row for the realm is replaced by the
            // table's conflict rule.
            if (null != db) db.saveItem((LoginAuthItem) item.element);
            it.dismiss();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
