package com.syrenor.spn.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashSet;

/**
 * Process-wide holder of posted download notifications. It records every id it posts so release
 * removes exactly those.
 */
public class DownloadNotificationRegistry {
    private NotificationManager notificationManager;

    /**
     * Guarded by idLock. Every read and write of the set happens inside that lock.
     */
    private HashSet<Integer> notificationIds = new HashSet<>();
    private final Object idLock = new Object();

    private static DownloadNotificationRegistry instance;

    public static synchronized DownloadNotificationRegistry getInstance() {
        if (instance == null) {
            instance = new DownloadNotificationRegistry();
        }
        return instance;
    }

    private void addNotificationId(int notificationId) {
        synchronized (idLock) {
            notificationIds.add(notificationId);
        }
    }

    public void release(Context context) {
        synchronized (idLock) {
            for (int notificationId : notificationIds) {
                getNotificationManager(context).cancel(notificationId);
            }
            notificationIds.clear();
        }
    }

    public void showNotification(Context context, int notifyId, Notification notification) {
        try {
            // The id is recorded before notify, so it stays tracked even if posting throws. A
            // later cancel of it does nothing harmful.
            addNotificationId(notifyId);
            getNotificationManager(context).notify(notifyId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelNotification(Context context,int notifyId) {
        try {
            getNotificationManager(context).cancel(notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The id is dropped from tracking even when the cancel call threw.
        synchronized (idLock) {
            notificationIds.remove(notifyId);
        }
    }

    private static final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD";
    /**
     * This also initialises notificationManager. Below Android O nothing else happens, because
     * channels do not exist there.
     */
    public void createNotificationChannel(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Download status";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, name, importance);
            // Vibration off, a zero pattern and a null sound keep progress updates on this channel
            // silent.
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Resolves the manager on first use and creates the channel as a side effect.
     */
    public NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            createNotificationChannel(context);
        }
        return notificationManager;
    }
}
