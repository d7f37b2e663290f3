/*
 * Declares a dispatch callback that takes an integer event type and any number of parameters,
 * together with a memberless singleton holder exposed as defaultHolder and a three-value ViewState
 * enum.
 */
package com.syrenor.spn.home;

public interface HomeEventListener {
   HomeEventListener.EmptyHolder defaultHolder = HomeEventListener.EmptyHolder.INSTANCE;

   void dispatch(int type, Object... params);

   public static final class EmptyHolder {
      static final HomeEventListener.EmptyHolder INSTANCE = new HomeEventListener.EmptyHolder();

      private EmptyHolder() {
      }
   }

   public static enum ViewState {
      ForceShow,
      HideEnable,
      InAnim
   }
}
