/*
 * A shared function that always returns false; picked as edgeCheck for a middle-third touch, so a
 * chosen swipe becomes idle.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiddleCheck extends Lambda implements Function0 {
   public static final MiddleCheck INSTANCE = new MiddleCheck();

   MiddleCheck() {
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
