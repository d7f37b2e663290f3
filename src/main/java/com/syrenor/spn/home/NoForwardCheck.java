/*
 * A shared function that always returns false; SwipeNavigator's default canGoForward, so forward
 * swipes are refused until setCanGoForward replaces it.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoForwardCheck extends Lambda implements Function0 {
   public static final NoForwardCheck INSTANCE = new NoForwardCheck();

   NoForwardCheck() {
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
