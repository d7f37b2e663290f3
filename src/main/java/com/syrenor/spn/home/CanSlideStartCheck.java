/*
 * A shared zero-argument function that always returns true; SwipeNavigator installs it as
 * canStartSwipe, so that gate in onInterceptTouchEvent passes.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CanSlideStartCheck extends Lambda implements Function0 {
   public static final CanSlideStartCheck INSTANCE = new CanSlideStartCheck();

   CanSlideStartCheck() {
      super(0);
   }

   public final boolean check() {
      return true;
   }

   @Override
   public Object invoke() {
      return this.check();
   }
}
