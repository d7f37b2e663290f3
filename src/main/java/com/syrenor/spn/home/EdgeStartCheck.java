/*
 * A shared function that always returns true; onInterceptTouchEvent picks it as edgeCheck when the
 * first touch lands outside the middle third.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EdgeStartCheck extends Lambda implements Function0 {
   public static final EdgeStartCheck INSTANCE = new EdgeStartCheck();

   EdgeStartCheck() {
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
