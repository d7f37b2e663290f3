/*
 * Exposes one shared switch whose state is not held in the object; it is read from and written to
 * the private-mode preference on each call. So every holder of the switch, and any other reader of
 * that preference, sees the same value.
 */
package com.syrenor.spn.mode;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.syrenor.spn.event.AppPreferences;

/**
 * Simple enabling switch
 */
public final class PrivateModeSwitch {
   public static final Companion Companion = new Companion(null);
   private static final PrivateModeSwitch instance;

   static {
      // The holder's static initializer builds the single PrivateModeSwitch, so it already exists once this
      // class has initialized.
      instance = InstanceHolder.INSTANCE.getInstance();
   }

   private PrivateModeSwitch() {
   }

   public PrivateModeSwitch(DefaultConstructorMarker marker) {
      this();
   }

   public static final PrivateModeSwitch getInstance() {
      return instance;
   }

   public final boolean isEnabled() {
      return AppPreferences.INSTANCE.isPrivateMode();
   }

   public final void toggle() {
      // Reads the stored flag and writes its negation, e.g. false becomes true; isEnabled() ^ true
      // is a logical not.
      AppPreferences.INSTANCE.setPrivateMode(isEnabled() ^ true);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Returns the same instance as the static getter.
       */
      public final PrivateModeSwitch getInstance() {
         return PrivateModeSwitch.getInstance();
      }
   }

   private static final class InstanceHolder {
      public static final PrivateModeSwitch.InstanceHolder INSTANCE = new PrivateModeSwitch.InstanceHolder();
      private static final PrivateModeSwitch instance = new PrivateModeSwitch(null);

      public final PrivateModeSwitch getInstance() {
         return instance;
      }
   }
}
