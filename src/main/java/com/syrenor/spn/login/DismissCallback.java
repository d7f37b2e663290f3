package com.syrenor.spn.login;

import b.Unit;
import b.f.a.Function1;
import b.f.b.Intrinsics;
import b.f.b.Lambda;

import com.syrenor.spn.ui.CustomDialog;

final class DismissCallback extends Lambda implements Function1 {
    public static final DismissCallback DISMISS = new DismissCallback();

    DismissCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object dialog) {
        this.dismissDialog((CustomDialog)dialog);
        return Unit.INSTANCE;
    }

    public final void dismissDialog(final CustomDialog it) {
        Intrinsics.k(it, "it");
        it.dismiss();
    }
}
