/*
 * A shared function that always returns false; SwipeNavigator's default canGoBack, so back swipes
 * are refused until setCanGoBack replaces it.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoBackCheck extends Lambda implements Function0 {
   public static final NoBackCheck INSTANCE = new NoBackCheck();

   NoBackCheck() {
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
