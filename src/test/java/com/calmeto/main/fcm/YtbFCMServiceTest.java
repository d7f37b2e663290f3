/*
 * Hands a push straight to YtbFCMService.onMessageReceived. It then reads the posted notification
 * and its PendingIntent back through Robolectric's NotificationManager and PendingIntent shadows.
 */
package com.calmeto.main.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.download.turbo.start.LoadingActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A "url" push becomes a notification whose tap opens LoadingActivity with the push's data. */
@RunWith(RobolectricTestRunner.class)
public class YtbFCMServiceTest {
    @Test
    public void urlPushPostsANotificationThatOpensTheApp() {
        // create() alone is enough: the message is passed straight to onMessageReceived, with no
        // start command or messaging backend involved.
        YtbFCMService service = Robolectric.buildService(YtbFCMService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("type", "url");
        data.put("content", "https://video.example/");
        service.onMessageReceived(new RemoteMessage("sender", data,
                new RemoteMessage.Notification("New video", "Watch now", null)));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one: a second post would mean the push was shown twice.
        assertEquals(1, posted.size());
        // The PendingIntent's shadow keeps the intent it wraps, so the tap target can be read
        // without sending it.
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://video.example/", opened.getStringExtra("content"));
    }
}
