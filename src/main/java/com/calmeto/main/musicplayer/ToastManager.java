/*
 * Keeps one shared toast view, registered by the screen that hosts it, and shows a message and
 * icon on it for a set time. Each show cancels the pending hide on the main handler and posts
 * ToastHider again. Back-to-back calls therefore restart the timer instead of letting an earlier
 * one hide the newer toast.
 */
package com.calmeto.main.musicplayer;

import android.view.View;

import com.calmeto.main.util2.ResourceUtil;

import us.zaltemex.common.cache.MainHandler;

public final class ToastManager {
   public static final ToastManager INSTANCE;
   private static Runnable hideTask;
   private static ToastView toastView;

   static {
      INSTANCE = new ToastManager();
      hideTask = ToastHider.INSTANCE;
   }

   private ToastManager() {
   }

   /**
    * Ignores its argument and returns the static view, which is null until setToastView runs or
    * after clearToastView.
    */
   public static final ToastView getToastView(ToastManager manager) {
      return toastView;
   }

   public final void show(String text, int icon, long duration) {
      ToastView view = toastView;
      if (view != null) {
         view.setText(text);
         view = toastView;
         view.setIcon(icon);
      }

      view = toastView;
      if (view != null) {
         view.setVisibility(View.VISIBLE);
      }
      MainHandler mainHandler = MainHandler.getInstance();
      mainHandler.getHandler().removeCallbacks(hideTask);
      mainHandler = MainHandler.getInstance();
      mainHandler.getHandler().postDelayed(hideTask, duration);
   }

   public final void clearToastView() {
      toastView = null;
   }

   public final void setToastView(ToastView view) {
      toastView = view;
   }

   public final void showMessage(String msg, int icon) {
      this.show(msg, icon, 2000L);
   }

   public final void showResId(int resId, int icon) {
      this.show(ResourceUtil.getString(resId), icon, 1000L);
   }
}
