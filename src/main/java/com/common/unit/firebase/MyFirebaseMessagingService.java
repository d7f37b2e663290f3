/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: the refreshed registration
 * token, and for each incoming message its sender, its data map when that map is non-empty, and
 * its notification body when a notification is present. Nothing is stored or shown to the user.
 */
package com.common.unit.firebase;

import com.common.unit.DebugConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        DebugConfig.info("Firebase", "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        DebugConfig.info("Firebase", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            DebugConfig.info("Firebase", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            DebugConfig.info("Firebase", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
