/*
 * Listens for system volume-change broadcasts and passes the current volume of stream type 3 to
 * one listener. The constructor looks up the AudioManager through the application context.
 * registerReceiver creates a VolumeReceiver that holds the observer only weakly, so the receiver
 * does not keep the observer alive. onReceive filters by action and stream type, then pulls the
 * listener and a fresh volume from the observer. unregisterReceiver also clears the listener, so
 * setVolumeListener must be called again after any later registerReceiver.
 */
package com.syrenor.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.lang.ref.WeakReference;

public final class VolumeChangeObserver {
  /**
   * Companion holds no state; it only groups the nested receiver and listener types.
   */
  public static final Companion Companion = new Companion(null);
  private VolumeChangeObserver.Companion.VolumeReceiver volumeReceiver;
  private boolean mRegistered;
  private final Context mContext;
  private final AudioManager audioManager;
  private VolumeChangeObserver.Companion.VolumeListener volumeListener;

  public VolumeChangeObserver(Context mContext) {
    this.mContext = mContext;
    // The instanceof check leaves audioManager null when the service is missing or of another
    // type, and getCurrentVolume then reports -1.
    Object systemService = this.mContext.getApplicationContext().getSystemService("audio");
    if (!(systemService instanceof AudioManager)) {
      systemService = null;
    }

    this.audioManager = (AudioManager)systemService;
  }

  public final VolumeChangeObserver.Companion.VolumeListener getVolumeListener() {
    return this.volumeListener;
  }

  public final void setVolumeListener(VolumeChangeObserver.Companion.VolumeListener volumeListener) {
    this.volumeListener = volumeListener;
  }

  public final int getCurrentVolume() {
    // A result of -1 means no AudioManager is available; onReceive drops negative values, so the
    // listener only ever sees real volumes.
    return this.audioManager != null ? this.audioManager.getStreamVolume(3) : -1;
  }

  public final void registerReceiver() {
    try {
      // Any earlier receiver is unregistered first, so repeated calls never leave two receivers
      // that report the same change twice. If that unregister throws, the exception is printed and
      // registration still goes ahead.
      if (this.volumeReceiver != null) {
        this.mContext.unregisterReceiver((BroadcastReceiver)this.volumeReceiver);
        this.volumeReceiver = (VolumeChangeObserver.Companion.VolumeReceiver)null;
        Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-un-01");
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-un-printStackTrace" + Unit.INSTANCE);
    }

    this.volumeReceiver = new VolumeChangeObserver.Companion.VolumeReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.media.VOLUME_CHANGED_ACTION");
    this.mContext.registerReceiver((BroadcastReceiver)this.volumeReceiver, filter);
    // mRegistered is what lets unregisterReceiver act; it stays false until the first successful
    // registration.
    this.mRegistered = true;
    Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-");
  }

  public final void unregisterReceiver() {
    // The listener is cleared together with the receiver, so no callback reaches it after this
    // call even if a broadcast was already queued.
    if (this.mRegistered) {
      try {
        this.mContext.unregisterReceiver((BroadcastReceiver)this.volumeReceiver);
        this.volumeListener = (VolumeChangeObserver.Companion.VolumeListener)null;
        this.mRegistered = false;
        Log.d("wjw", "200714p-VolumeChangeObserver-unregisterReceiver-");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public static final class VolumeReceiver extends BroadcastReceiver {
      private final WeakReference<VolumeChangeObserver> observerRef;

      public VolumeReceiver(VolumeChangeObserver volumeChangeObserver) {
        super();
        // The weak reference lets the observer be collected while the system still holds this
        // receiver; onReceive then finds null and does nothing.
        this.observerRef = new WeakReference<>(volumeChangeObserver);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          VolumeChangeObserver observer;
          // The event passes only for VOLUME_CHANGED_ACTION with stream type 3. A missing stream
          // extra defaults to -1 and is ignored. The volume is re-read from AudioManager rather
          // than taken from the intent.
          if (Intrinsics.areEqual("android.media.VOLUME_CHANGED_ACTION", intent != null ? intent.getAction() : null) && intent != null && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3) {
            observer = (VolumeChangeObserver)this.observerRef.get();
            if (observer != null) {
              Companion.VolumeListener listener = observer.getVolumeListener();
              if (listener != null) {
                int volume = observer.getCurrentVolume();
                if (volume >= 0) {
                  listener.onVolumeChanged(volume);
                }
              }
            }
          }
          return;
        } catch (Exception e) {
          return;
        }

      }
    }

    /**
     * Called from onReceive with the volume of stream type 3, which is always zero or more.
     */
    public interface VolumeListener {
      void onVolumeChanged(int volume);
    }
  }
}
