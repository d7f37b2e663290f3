/*
 * Static helper for a floating video window: it checks and requests the overlay permission, and
 * starts FloatWindowService with a video URL only once that permission is present. openFloatWindow
 * either sends the user to the overlay settings screen with request code 273 or starts the service
 * at once; handleResult starts it after the user comes back. startForegroundNotification is called
 * by the service itself so that a service started with startForegroundService turns into a
 * foreground service. The keyWindow* fields are the preference keys the service uses to save and
 * restore the window's position and width.
 */
package com.calmeto.main.floatwindow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.common.unit.AppHelper;

import free.speedvpn.video.downloader.R;

import java.lang.reflect.Method;

public class FloatWindowManager {
    public static String downChannelName = "down_channelName";
    /**
     * Channel used by startForegroundNotification for the foreground-service notification.
     */
    public static String downChannelId = "down_channelId";
    public static String musicChannelId = "music_channelId";
    public static String musicChannelName = "music_channelName";
    public static String commonKey = AppHelper.getAppId();


    /**
     * Preference keys read and written by FloatWindowService; a stored -1 is treated as no saved
     * value.
     */
    public static String keyWindowX = "KEY_WINDOW_LAYOUT_PARAMS_X";
    public static String keyWindowY = "KEY_WINDOW_LAYOUT_PARAMS_Y";
    public static String keyWindowWidth = "KEY_WINDOW_LAYOUT_PARAMS_WIDTH";

    private static FloatWindowManager instance;

    /**
     * Lazily built singleton, using double-checked locking on the class.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    public boolean hasOverlayPermission(Context context) {
        boolean hasAllow = false;
        try {
            // The AppOpsManager checkOp(int, int, String) method is called by reflection, and a
            // result of 0 (AppOpsManager.MODE_ALLOWED) counts as granted.
            Object obj = context.getSystemService(Context.APP_OPS_SERVICE);
            if (obj == null) {
                return hasAllow;
            }

            Class clazz = obj.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;

            Method method = clazz.getMethod("checkOp", parameterTypes);
            if (method == null) {
                return hasAllow;
            }
            Object[] args = new Object[3];
            args[0] = 24;
            // Outside a binder call, getCallingUid returns this process's own uid, so the app
            // checks its own permission.
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();

            int i = ((Integer) method.invoke(obj, args)).intValue();
            hasAllow = i == 0;
        } catch (Exception e) {
        }

        return hasAllow;
    }

    public void requestOverlayPermission(Activity activity, int requestCode) {
        try {
            int version = Build.VERSION.SDK_INT;
            // From Android 8.0 the settings screen opens without a package URI; on 6.0 to 7.1 the
            // URI opens this app's page directly; before 6.0 no screen is opened.
            if (version >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            } else if (version >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFloatService(Activity activity, String url) {
        Intent intent = new Intent(activity, FloatWindowService.class);
        intent.putExtra("VIDEO_URL", url);
        // The permission is checked again here, so a denied permission starts nothing and shows no
        // message.
        if (getInstance().hasOverlayPermission(activity)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A service started this way must call startForeground soon after it starts;
                    // FloatWindowService does this in its onCreate through
                    // startForegroundNotification.
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Open Float Window with video url, it will request permission if not granted, otherwise it will start Service
     *
     * @param videoUrl url
     */
    public void openFloatWindow(Activity activity, String videoUrl) {
        if (!FloatWindowManager.getInstance().hasOverlayPermission(activity)) {
            FloatWindowManager.getInstance().requestOverlayPermission(activity, 273);
        } else {
            startFloatService(activity, videoUrl);
        }
    }

    /**
     * Back from the overlay permission screen (request 273): the float service starts with the
     * url once the permission has been granted.
     */
    public void handleResult(Activity activity, String videoUrl) {
        if (hasOverlayPermission(activity)) {
            startFloatService(activity, videoUrl);
        }
    }

    public void startForegroundNotification(Context context, Service service) {
        // Below Android 8.0 nothing is done, and the service keeps running as an ordinary started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(
                    downChannelId, downChannelName, importance);
            notificationChannel.setDescription("description");
            mNotificationManager.createNotificationChannel(notificationChannel);
            // Ongoing, with no sound and no vibration, so the notification stays silent while the
            // window is shown.
            Notification.Builder notification = new Notification.Builder(context, downChannelId)
                    .setContentTitle("down")
                    .setContentText("down")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setContentTitle("")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.FLAG_ONLY_ALERT_ONCE)
                    .setVibrate(new long[]{0})
                    .setSound(null)
                    .setOnlyAlertOnce(true);
            // The fixed id 100 means a later call replaces the same notification instead of adding
            // another.
            service.startForeground(100, notification.build());
        }
    }
}
