package com.syrenor.spn.mode;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.syrenor.spn.event.AppPreferences;

/**
 * Simple enabling switch
 */
public final class Switch2 {
   public static final Companion Companion = new Companion(null);
   private static final Switch2 instance;

   static {
      // The holder's static initializer builds the single Switch2, so it already exists once this
      // class has initialized.
      InstanceHolder object = InstanceHolder.INSTANCE;
      instance = object.getInstance();
   }

   private Switch2() {
   }

   public Switch2(DefaultConstructorMarker marker) {
      this();
   }

   public static final Switch2 getInstance() {
      return instance;
   }

   public final boolean isEnabled() {
      // Not cached: each call reads AppPreferences, so a change made elsewhere shows at once.
      return AppPreferences.INSTANCE.isPrivateMode();
   }

   public final void toggle() {
      // The read and the write are separate calls, so the flip is not atomic.
      AppPreferences.INSTANCE.setPrivateMode(isEnabled() ^ true);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final Switch2 getInstance() {
         return Switch2.getInstance();
      }
   }

   private static final class InstanceHolder {
      public static final Switch2.InstanceHolder INSTANCE = new Switch2.InstanceHolder();
      private static final Switch2 instance = new Switch2(null);

      public final Switch2 getInstance() {
         return instance;
      }
   }
}
