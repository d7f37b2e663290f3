/*
 * Forwards show and cancel requests for a download notification to DownloadNotificationRegistry,
 * using the context given at construction.
 */
package com.syrenor.spn.download;

import android.app.Notification;
import android.content.Context;

class DownloadNotificationWrapper {

    private Context mContext;

    public DownloadNotificationWrapper(Context context){
        this.mContext = context;
    }

    public void showNotification(long notifyId, Notification notification) {
        // The long id is narrowed to int, keeping only its low 32 bits, so 4294967297L posts as id
        // 1.
        DownloadNotificationRegistry.getInstance().showNotification(mContext, (int)notifyId, notification);
    }

    public void cancelNotification(long notifyId) {
        DownloadNotificationRegistry.getInstance().cancelNotification(mContext,(int)notifyId);
    }
}
