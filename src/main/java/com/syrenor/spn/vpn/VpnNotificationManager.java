/*
 * Shows a single ongoing VPN status notification under id 1000, whose title and text come from a
 * VPNStateEnum value and whose tap opens the main activity. The eagerly created singleton
 * registers the notification channel in its constructor. notifyState and cancelNotification act
 * only when SDK_INT is above M (API 23), that is, from API 24 on.
 */
package com.syrenor.spn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.syrenor.spn.vpn.bean.VPNStateEnum;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.DebugLog;

public class VpnNotificationManager {

    private static final String TAG = VpnNotificationManager.class.getSimpleName();

    /**
     * The same id is used by notify and cancel, so each state update replaces the previous
     * notification and cancel removes it.
     */
    private static int notifyId = 1000;
    /**
     * Created when the class loads, which runs createChannel and needs BaseApplication to already
     * provide a context.
     */
    private static final VpnNotificationManager instance = new VpnNotificationManager();
    public static VpnNotificationManager getInstance(){
        return instance;
    }

    private VpnNotificationManager() {
        createChannel();
    }

    public void notifyState(Context context, VPNStateEnum stateEnum) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            buildNotification(context, stateEnum);
        }
    }

    public void cancelNotification(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notifyId);
            }
        }
    }

    /**
     * Channels exist only from API 26 (O). The id "vpn_channel_id" must match the one passed to
     * the builders, and the null sound keeps the channel silent.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.debug(TAG, "createNotificationChannel: ");
            // Create the NotificationChannel
            CharSequence name = "vpn_channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("vpn_channel_id", name, importance);
            channel.setSound(null, null);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = BaseApplication.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    private void showNotification(Context context, NotificationCompat.Builder builder) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            Log.d(TAG, "createNotification: ");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            nm.notify(notifyId, builder.build());
        }
    }

    private void buildNotification(Context context, VPNStateEnum stateEnum) {

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each update.
        PendingIntent launchPI = PendingIntent.getActivity(context, 0, createLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews rv;
        rv = new RemoteViews(context.getPackageName(), R.layout.vpn_notification);
        rv.setTextViewText(R.id.vpn_notify_title, getTitle(stateEnum));
        rv.setTextViewText(R.id.vpn_notify_content, getContent(stateEnum));
        // 设置通知默认点击事件
        rv.setOnClickPendingIntent(R.id.vpn_notify_root, launchPI);

        // The connected variant leaves sound and vibration to the channel. Other states also set a
        // one-value vibration pattern of 0 and a null sound.
        if (VPNStateEnum.CONNECTED == stateEnum) {
            showNotification(context, new NotificationCompat.Builder(context, "vpn_channel_id")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setCustomContentView(rv)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
            );

        } else {
            showNotification(context, new NotificationCompat.Builder(context, "vpn_channel_id")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setCustomContentView(rv)
                    .setOnlyAlertOnce(true)
                    .setVibrate(new long[] { 0l })
                    .setSound(null)
                    .setOngoing(true)
            );

        }
    }

    /**
     * Any state other than CONNECTED or CONNECTING, including null, gives "Unknown". equals is
     * called on the constant, so null does not throw.
     */
    private String getTitle(VPNStateEnum stateEnum) {

        String titleStr = "Unknown";

        if (VPNStateEnum.CONNECTED.equals(stateEnum)) {
            titleStr = "VPN Connected";

        } else if (VPNStateEnum.CONNECTING.equals(stateEnum)) {
            titleStr = "Connecting";

        }

        return titleStr;
    }

    private String getContent(VPNStateEnum stateEnum) {
        String contentStr = "Unknown";
        if (VPNStateEnum.CONNECTED.equals(stateEnum)) {
            contentStr = "SPEED is boosting your download speed.";

        } else if (VPNStateEnum.CONNECTING.equals(stateEnum)) {
            contentStr = "Entering high-speed channel...";

        }

        return contentStr;
    }

    /**
     * Targets the main activity by class name, not by class reference. NEW_TASK allows launching
     * from a notification, and CLEAR_TOP brings an existing instance forward and closes any
     * activities above it.
     */
    private Intent createLaunchIntent() {
        String mainActivityClassName = "com.syrenor.process.MainActivity";
        Intent intent = new Intent();
        intent.setClassName(BaseApplication.getContext(), mainActivityClassName);
        intent.setAction("com.syrenor.spn.vpn.VpnNotificationManager.ACTIN_VPN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }


}
