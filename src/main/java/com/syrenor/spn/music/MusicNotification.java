/*
 * Builds the ongoing status-bar notification with a custom layout whose search button opens
 * MainActivity and whose more button opens a settings screen. getInstance lazily creates one
 * shared object with double-checked locking. getNotification builds a new Notification on every
 * call and, as a side effect, stores the system NotificationManager in a public field. On Android
 * O and later the notification goes to a low-importance channel created in the same call.
 * processId is captured once, when the class loads.
 */
package com.syrenor.spn.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.syrenor.process.MainActivity;
import com.common.unit.ui.ResUtils;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;

public class MusicNotification {
    /**
     * Volatile so the unlocked first check in getInstance never sees a partly constructed object.
     */
    private static volatile MusicNotification instance = null;
    public NotificationManager notificationManager;
    public static final int processId;
    public static boolean mediaActive;

    public MusicNotification() {
    }

    public static MusicNotification getInstance() {
        if(instance == null) {
            synchronized(MusicNotification.class) {
                if(instance == null) {
                    instance = new MusicNotification();
                }
            }
        }

        return instance;
    }

    public Notification getNotification() {
        try {
            this.notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService("notification");
            Notification notification = new Notification();
            RemoteViews remoteViews = new RemoteViews(BaseApplication.getInstance().getPackageName(), R.layout.service_notification);
            // Both PendingIntents use request code 0 and stay distinct only because their intents
            // differ in action and component; FLAG_UPDATE_CURRENT replaces the extras of an
            // existing match.
            Intent hintent = new Intent("com.syrenor.spn.action.SHORTCUT", Uri.parse(""));
            hintent.putExtra("key_action", "search_notify");
            hintent.setComponent(new ComponentName(BaseApplication.getInstance(), MainActivity.class));
            hintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            remoteViews.setOnClickPendingIntent(R.id.search_notify, PendingIntent.getActivity(BaseApplication.getInstance(), 0, hintent, PendingIntent.FLAG_UPDATE_CURRENT));
            Intent intent = new Intent();
            // The settings screen is named by a class-name string, so renaming that class breaks
            // this click without a compile error.
            intent.setComponent(new ComponentName(BaseApplication.getInstance(), "com.calmeto.main.start.SettingActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            remoteViews.setOnClickPendingIntent(R.id.imageview_more, PendingIntent.getActivity(BaseApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            Notification.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating an existing channel ID does not change its importance, so edits to
                // IMPORTANCE_LOW here do not reach devices that already have channel_ytb.
                NotificationChannel channel = new NotificationChannel("channel_ytb", ResUtils.getString(BaseApplication.getInstance().getApplicationContext(), R.string.name), NotificationManager.IMPORTANCE_LOW);
                this.notificationManager.createNotificationChannel(channel);
                builder = (new Notification.Builder(BaseApplication.getInstance(), "channel_ytb")).setContentTitle(ResUtils.getString(BaseApplication.getInstance().getApplicationContext(), R.string.name)).setContentText(ResUtils.getString(BaseApplication.getInstance().getApplicationContext(), R.string.app_running)).setSmallIcon(R.mipmap.ic_launcher).setDefaults(Notification.DEFAULT_ALL).setCustomContentView(remoteViews).setWhen(System.currentTimeMillis()).setOngoing(true);
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.when = 1234567890L;
                notification = builder.build();
                return notification;
            } else {
                // Pre-O builders take no channel ID, and setContent attaches the same RemoteViews
                // that the O branch passes to setCustomContentView.
                builder = (new Notification.Builder(BaseApplication.getInstance())).setAutoCancel(true).setContentTitle(ResUtils.getString(BaseApplication.getInstance().getApplicationContext(), R.string.name)).setContentText(ResUtils.getString(BaseApplication.getInstance().getApplicationContext(), R.string.app_running)).setSmallIcon(R.mipmap.ic_launcher).setContent(remoteViews).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setOngoing(true);
                notification.when = 1234567890L;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification = builder.build();
                return notification;
            }
        } catch (Throwable e) {
            // Any Throwable is swallowed here and null is returned, so callers must check the
            // result before posting it.
            e.printStackTrace();
            return null;
        }
    }

    static {
        processId = android.os.Process.myPid();
    }
}
