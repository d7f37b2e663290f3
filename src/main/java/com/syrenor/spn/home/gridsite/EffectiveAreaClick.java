/*
 * Zero-argument callback given to a DragGridView as its effective-area click hook; each call runs
 * tryCollapseDrag on that grid and returns Unit.
 */
package com.syrenor.spn.home.gridsite;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EffectiveAreaClick extends Lambda implements Function0 {
    final DragGridView dragGridView;

    @Override
    public Object invoke() {
        this.onEffectiveAreaClick();
        return Unit.INSTANCE;
    }

    public final void onEffectiveAreaClick() {
        this.dragGridView.tryCollapseDrag();
    }

    EffectiveAreaClick(DragGridView dragGridView) {
        // Arity 0 matches Function0.
        super(0);
        this.dragGridView = dragGridView;
    }
}
