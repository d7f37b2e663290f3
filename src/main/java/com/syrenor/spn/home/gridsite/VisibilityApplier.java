/*
 * Start callback for a row's added-state load. Before the result arrives it sets the target view
 * to the visibility given at construction, which the row binding passes as INVISIBLE; the URL
 * argument is not used.
 */
package com.syrenor.spn.home.gridsite;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class VisibilityApplier extends Lambda implements Function2 {
   final int preVisibility;

   @Override
   public Object invoke(Object url, Object target) {
      this.apply((String)url, (View)target);
      return Unit.INSTANCE;
   }

   public final void apply(String url, View target) {
      target.setVisibility(this.preVisibility);
   }

   VisibilityApplier(int preVisibility) {
      super(2);
      this.preVisibility = preVisibility;
   }
}
