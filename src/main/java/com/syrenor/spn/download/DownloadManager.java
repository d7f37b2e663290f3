/*
 * Process-wide singleton exposing a fixed log tag and a callback interval.
 */
package com.syrenor.spn.download;

public final class DownloadManager {
   public static final DownloadManager INSTANCE;
   private static final String TAG = "DownloadManager";
   /**
    * Milliseconds, default 1000; public and mutable, so the getter returns whatever was last
    * assigned.
    */
   public static int callbackIntervalMillis = 1000;

   static {
      INSTANCE = new DownloadManager();
   }

   private DownloadManager() {
   }

   public final String getTag() {
      return TAG;
   }

   public final int getCallbackIntervalMillis() {
      return callbackIntervalMillis;
   }
}
