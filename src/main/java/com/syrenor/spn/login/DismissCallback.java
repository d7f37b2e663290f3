/*
 * Kotlin one-argument function object, shared as the single DISMISS instance, that dismisses the
 * CustomDialog passed to it and returns Unit; LoginAuthManager uses it as the save dialog's cancel
 * action.
 */
package com.syrenor.spn.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.ui.CustomDialog;

final class DismissCallback extends Lambda implements Function1 {
    public static final DismissCallback DISMISS = new DismissCallback();

    DismissCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object dialog) {
        // An argument that is not a CustomDialog fails the cast.
        this.dismissDialog((CustomDialog)dialog);
        return Unit.INSTANCE;
    }

    public final void dismissDialog(final CustomDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        it.dismiss();
    }
}
