/*
 * A shared zero-argument function that always returns true; SwipeNavigator starts with it as
 * canSlide, so sliding is allowed until setCanSlide replaces it.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CanSlideCheck extends Lambda implements Function0 {
   public static final CanSlideCheck INSTANCE = new CanSlideCheck();

   CanSlideCheck() {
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
