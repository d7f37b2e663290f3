package com.sysatro.imageload;

import android.view.View;

import b.f.b.l;

final class TargetViewGetter extends l implements b.f.a.a_2 {

    final View target;

    @Override
    public View invoke() {
        return getTarget();
    }

    public final View getTarget() {
        return target;
    }

    TargetViewGetter(View view) {
        super(0);
        this.target = view;
    }
}
