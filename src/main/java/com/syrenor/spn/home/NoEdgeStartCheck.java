/*
 * A shared function that always returns false; SwipeNavigator's edgeCheck before the first
 * ACTION_DOWN replaces it with an edge or middle check.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoEdgeStartCheck extends Lambda implements Function0 {
   public static final NoEdgeStartCheck INSTANCE = new NoEdgeStartCheck();

   NoEdgeStartCheck() {
      super(0);
   }

   public final boolean check() {
      return false;
   }

   @Override
   public Object invoke() {
      return this.check();
   }
}
