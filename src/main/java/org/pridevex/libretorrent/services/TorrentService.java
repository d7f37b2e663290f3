/*
 * Android service that starts the torrent engine on an io thread on every start command and posts
 * an ongoing, low-importance notification. Tapping the notification brings the app's main activity
 * forward with the ACTIN_MAIN action. Other code starts it through start; binding returns no
 * binder.
 */
package org.pridevex.libretorrent.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.core.TorrentEngine;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps the torrent engine running; its notification opens the app's main screen with ACTIN_MAIN.
 */
public class TorrentService extends Service {
    public static final String ACTIN_MAIN = "org.pridevex.libretorrent.services.TorrentService.ACTIN_MAIN";
    private static final String CHANNEL_ID = "torrent_service";
    private static final String MAIN_ACTIVITY = "com.syrenor.process.MainActivity";
    private static final int NOTIFICATION_ID = 0x7042;

    /**
     * Every call reaches onStartCommand, so each call calls the engine's start again.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, TorrentService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The engine reads the database, which is not done on the main thread.
        Completable.fromAction(TorrentEngine.getInstance(this)::start).subscribeOn(Schedulers.io()).subscribe();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating the same channel id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.torrent_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The activity is named by a class string within this package. NEW_TASK is needed to start
        // an activity from outside an activity, and SINGLE_TOP reuses an instance that is already
        // on top.
        Intent main = new Intent(ACTIN_MAIN).setClassName(this, MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and UPDATE_CURRENT, one pending intent is reused and refreshed.
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.torrent_service_running))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        // Posting under the fixed id replaces the earlier notification, so repeated starts show
        // only one.
        manager.notify(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
