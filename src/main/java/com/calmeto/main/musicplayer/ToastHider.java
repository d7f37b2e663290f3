/*
 * Hides the toast view registered with ToastManager, if one is set; ToastManager posts this shared
 * instance delayed to end each toast.
 */
package com.calmeto.main.musicplayer;

import android.view.View;

final class ToastHider implements Runnable {
   public static final ToastHider INSTANCE = new ToastHider();

   @Override
   public final void run() {
      if (ToastManager.getToastView(ToastManager.INSTANCE) != null) {
         ToastView view = ToastManager.getToastView(ToastManager.INSTANCE);
         view.setVisibility(View.GONE);
      }

   }
}
