/*
 * Shows a system notification for each incoming Firebase Cloud Messaging message that carries a
 * notification payload, a non-empty data map and a data "type" of "url". The message passes from
 * onMessageReceived through handleMessage and handleDataPayload into showNotificationIntent, which
 * builds a notification that opens LoadingActivity with the whole data map as extras. When the
 * payload has an image URL, the image is loaded with Glide on the main thread before posting;
 * otherwise the notification is posted at once. The "fcm_channel" channel is created in onCreate
 * so that it exists before any post on Android 8.0 and later.
 */
package com.calmeto.main.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.download.turbo.start.LoadingActivity;
import com.calmeto.main.start.DvbApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;
import java.util.Map;

import us.zaltemex.common.cache.DebugLog;

public class YtbFCMService extends FirebaseMessagingService {
    /**
     * Static counter giving each posted notification its own id, so a new message never replaces
     * an earlier one; it starts at 0 in each process and is only changed under the class lock in
     * postNotification.
     */
    private static int notificationId;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("FCM", "onNewToken: token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FCM", "onMessageReceived: " + remoteMessage);
        // Messages without a notification payload (data-only messages) are ignored, because the
        // title and body come from that payload.
        if (remoteMessage.getNotification() != null) {
            handleMessage(remoteMessage);
        }
    }

    private void handleMessage(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notifyPayload = remoteMessage.getNotification();
        Map<String, String> dataPayload = remoteMessage.getData();
        // Both parts are needed: the notification gives title, body and image, and the data map
        // gives the type and the extras.
        if (notifyPayload == null || dataPayload.size() <= 0) {
            return;
        }
        Log.d("FCM", "Message data payload: " + remoteMessage.getData());
        handleDataPayload(notifyPayload, dataPayload);
    }

    private void handleDataPayload(RemoteMessage.Notification notifyPayload, Map<String, String> dataPayload) {
        String type = dataPayload.get("type");
        if (type != null) {
            String content = dataPayload.get("content");
            // Only "url" is handled; any other type, or a missing type, posts nothing.
            switch (type) {
                case "url": {
                    // A null or empty "content" posts nothing, although content itself is not read
                    // further; it travels with the other entries as an extra.
                    if (TextUtils.isEmpty(content))
                        return;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("free.speedvpn.video.downloader", LoadingActivity.class.getName()));
                    Bundle bundle = new Bundle();
                    Map<String, String> deepLinkData = new HashMap<>(1);
                    // Every data entry becomes a string extra, so LoadingActivity gets the same
                    // keys as the message, for example type=url and content=<the link>.
                    for (Map.Entry<String, String> entry : dataPayload.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                        deepLinkData.put(entry.getKey(), entry.getValue());
                    }
                    intent.putExtras(bundle);
                    showNotificationIntent(DvbApplication.getContext(), notifyPayload, intent);
                }
                break;
            }
        }

    }

    private void showNotificationIntent(Context context, RemoteMessage.Notification notifyPayload, Intent intent) {
        // FLAG_ONE_SHOT lets this pending intent be sent only once; Android 12+ requires the
        // mutability flag.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fcm_channel")
                .setSmallIcon(R.mipmap.ic_launcher) // must set
                .setContentTitle(notifyPayload.getTitle())
                .setContentText(notifyPayload.getBody())
                .setContentIntent(pendingContentIntent)
                .setAutoCancel(true);

        final Uri imageUri = notifyPayload.getImageUrl();
        if (imageUri != null && !imageUri.toString().isEmpty()) {
            // The Glide load is posted to the main looper instead of starting on the messaging
            // service's worker thread; the notification is posted later, from the Glide callback.
            new Handler(Looper.getMainLooper()).post(() -> loadLargeIcon(context, imageUri, builder));
        } else {
            postNotification(context, builder);
        }
    }

    private void loadLargeIcon(Context context, Uri imageUri, NotificationCompat.Builder builder) {
        // Both the success and the failure callbacks post the notification, so a bad image URL
        // still shows a text-only notification.
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap imageBitmap, Transition<? super Bitmap> transition) {
                // The image is loaded as a bitmap, whatever its source format.
                builder.setLargeIcon(imageBitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null));
                postNotification(context, builder);
            }

            @Override
            public void onLoadCleared(Drawable drawable) {

            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                super.onLoadFailed(drawable);
                postNotification(context, builder);
            }
        };
        Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .into(target);
    }

    private void postNotification(Context context, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Log.d("FCM", "createNotification: ");
            int id;
            // The lock makes the read and increment a single step, because posts can come from the
            // messaging thread and from the main thread through Glide.
            synchronized (YtbFCMService.class) {
                id = notificationId++;
            }
            notificationManager.notify(id, builder.build());
        }
    }

    private void createNotificationChannel() {
        String fcmChannelId = "fcm_channel";
        String channelName = "fcm_channel";
        // Notification channels only exist from Android 8.0 (API 26); earlier versions use the
        // builder's settings directly and ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.debug("FCM", "createNotificationChannel: ");
            NotificationChannel fcmChanel = new NotificationChannel(fcmChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(fcmChanel);
        }
    }
}
