package co.melvono.lib.strongswan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a single status notification with id VPN_STATUS. A Service context is put in the
 * foreground with it.
 */
public class VpnNotificationHelper {

    /**
     * 通知id,供客户端使用
     */
    private final static int VPN_STATUS = 1000;

    // vpn图标key值,供内部使用
    private final static String ICON_KEY_CONNECTING = "connecting";
    private final static String ICON_KEY_CONNECTED = "connected";

    // vpn状态图标：key-图标id
    private static final Map<String, Integer> notificationIcons = new HashMap<>();

    // 点击通知时打开的页面
    private static Class sNotificationActivityClass;

    // 隐藏工具类构造函数
    private VpnNotificationHelper() {
    }

    /**
     *  外部提供设置通知栏点击的Activity,供打开vpn页面
     * @param activityClass
     */
    public static void setNotificationActivityClass(Class activityClass) {
        sNotificationActivityClass = activityClass;
    }

    /**
     * 显示vpn状态通知，service时设为前台
     * @param context
     * @param status
     */
    public synchronized static void showNotification(Context context, int status) {
        //1、检查vpn图标 初始化
        checkNotificationIcons(context);
        // 2、
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no NotificationManager, nothing is shown.
        if (notificationManager == null) {
            return;
        }

        // On Android 8.0 and later, "App-Name" must name an existing channel, or the notification
        // is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "App-Name");
        setNotificationContent(context, builder, status);
        String message = getContentMsg(context, status);

        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Sound and vibration happen only on the first post; later updates with the same id are
        // silent.
        builder.setOnlyAlertOnce(true);  // 保证按一次声音
        builder.setOngoing(true); // 通知不可被清除

        builder.setColor(Color.parseColor("#3E41B6"));
        builder.setContentIntent(getLogPendingIntent(context));
        builder.setWhen(0); // 设置时间戳
        builder.setPriority(Notification.PRIORITY_LOW); // 设置通知的优先程度 -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setLocalOnly(true); //本地通知，不推送
        }

        // Any failure in build, notify or startForeground is dropped, and the notification is
        // simply missing.
        try {

            Notification notification = builder.build();
            // The same id every time, so each call replaces the previous notification.
            notificationManager.notify(VPN_STATUS, notification);

            if (context instanceof Service) {  // service时设为前台通知
                Service service = (Service) context;
                // The same id and notification keep the service in the foreground with the visible
                // status.
                service.startForeground(VPN_STATUS, notification);
            }

        } catch (Throwable t) { //兼容性问题

        }
    }


    private static void setNotificationContent(Context context, NotificationCompat.Builder builder, int status) {
        switch (status) {
            // Statuses other than CONNECTED and DISCONNECTED use the connecting icon, falling back
            // to the connected one. With neither drawable present no small icon is set, and the
            // resulting failure is dropped.
            default: // xxxconnecting 图标
                builder.setContentTitle("connecting");
                if (notificationIcons.containsKey(ICON_KEY_CONNECTING)) {
                    builder.setSmallIcon(notificationIcons.get(ICON_KEY_CONNECTING));
                } else if (notificationIcons.containsKey(ICON_KEY_CONNECTED)) {
                    builder.setSmallIcon(notificationIcons.get(ICON_KEY_CONNECTED));
                }
                break;
            case VpnStatus.CONNECTED://connected 图标
                builder.setContentTitle("connected");
                if (notificationIcons.containsKey(ICON_KEY_CONNECTED)) {
                    builder.setSmallIcon(notificationIcons.get(ICON_KEY_CONNECTED));
                }
                break;
            case VpnStatus.DISCONNECTED:
                builder.setContentTitle("disconnected");//disconnected 图标
                if (notificationIcons.containsKey(ICON_KEY_CONNECTING)) {
                    builder.setSmallIcon(notificationIcons.get(ICON_KEY_CONNECTING));
                }
                break;
        }
    }

    /**
     * 初始化 vpn图标
     */
    private static void checkNotificationIcons(Context context) {
        // A non-empty map means the icons were already looked up. If neither drawable exists, the
        // lookup repeats on every call.
        if (!notificationIcons.isEmpty()) {
            return;
        }
        int connectedIcon = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable",
                context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists.
        if (connectedIcon != 0) {
            notificationIcons.put(ICON_KEY_CONNECTED, connectedIcon);
        }

        int connectingIcon = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable",
                context.getPackageName());
        if (connectingIcon != 0) {
            notificationIcons.put(ICON_KEY_CONNECTING, connectingIcon);
        }
    }


    /**
     * Cancels by the same id used to show it; failures are ignored.
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            try {
                notificationMgr.cancel(VPN_STATUS);
            } catch (Throwable t) {
            }
        }
    }


    // 点击通知跳转的PendingIntent
    private static PendingIntent getLogPendingIntent(Context ctx) {
        // Any exception gives null, leaving the notification without a click action.
        try {
            Intent showLauncherIntent = new Intent(ctx, sNotificationActivityClass);
            showLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingLauncherLog = PendingIntent.getActivity(ctx, 0, showLauncherIntent, 0); // 点击后跳转
            showLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return pendingLauncherLog;
        } catch (Exception ex ){
            return null;
        }
    }


    private static String getContentMsg(Context context, int status) {
        // RECONNECTING, ERROR_CHARON and any unlisted status keep this default.
        String message = "Starting";
        switch (status) {
            case VpnStatus.STARTING:
            case VpnStatus.STARTED:
            case VpnStatus.CONNECTING:
            case VpnStatus.AUTHENTICATING:
            case VpnStatus.AUTHENTICATED:
            case VpnStatus.SETTING:
            case VpnStatus.WAIT:
                message = "Connecting to Server";
                break;
            case VpnStatus.CONNECTED:
                message = "Connected to Servcer";
                break;
            case VpnStatus.DISCONNECTED:
                message = "An Android system error has occurred";
                break;
        }
        return message;
    }


}
