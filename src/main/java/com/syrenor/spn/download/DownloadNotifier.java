/*
 * Turns download record states into notifications. Pending or running records get progress updates
 * through one reused builder, posted via the wrapper listener under id + 1; any other state
 * cancels that id. A succeeded record gets a separate high-priority completion notice, posted
 * directly under tag TASK_FINISH and id + 1000, that times out after five seconds. Both public
 * entry points lock on the record while reading it, and any exception while building a
 * notification is logged and swallowed.
 */
package com.syrenor.spn.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrenor.base.AppLog;
import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.spn.filebrowser.FileOpener;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;

public class DownloadNotifier {
    Context mContext;
    String runningText;
    private NotificationCompat.Builder builder;
    private DownloadNotificationWrapper listener;
    /**
     * First time a progress notification was shown for each notification id, kept so the displayed
     * 'when' stays fixed across repeated updates of the same download.
     */
    private SparseArray<Long> startTimes = new SparseArray<>();
    IconProvider iconProvider;

    DownloadNotifier(Context mContext, DownloadNotificationWrapper listener) {
        this.mContext = mContext;
        this.listener = listener;
        this.iconProvider = new IconProvider(mContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later progress notifications use channel DOWNLOAD; the builder is
            // shared by all tasks, so every per-task field is set again before each build.
            this.builder = new NotificationCompat.Builder(this.mContext, "DOWNLOAD");
        } else {
            this.builder = new NotificationCompat.Builder(this.mContext);
        }

        this.builder.setVibrate(new long[]{0});
        this.builder.setOngoing(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        this.builder.setSmallIcon(this.iconProvider.getSmallIconRes());
        this.builder.setSound(null);
        this.builder.setDefaults(8);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later progress notifications are grouped under 'group' without a summary.
            this.builder.setGroupSummary(false).setGroup("group");
        }

        this.runningText = mContext.getResources().getString(R.string.download_running);
    }

    public void notifyIfFinished(final DownloadItemData task) {
        if (task == null) {
            return;
        }
        synchronized (task) {
            // Compared by reference against the singleton status instance; records in other states
            // post nothing here.
            if (task.getStatus() == DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) {
                this.showCompletionNotification(task);
            }
        }
    }


    public void onDownloadUpdated(final DownloadItemData task) {
        if (task == null) {
            return;
        }
        synchronized (task) {
            DownloadItemData.DownloadStatus status = task.getStatus();

            // Pending counts as active too, so a queued download already shows a progress bar; any
            // other status removes it.
            if (status == DownloadItemData.DownloadStatus.RunningStatus.INSTANCE || status == DownloadItemData.DownloadStatus.PendingStatus.INSTANCE) {
                this.showProgressNotification(task);
            } else {
                this.cancelNotification(task);
            }
        }
    }

    public void cancelNotification(DownloadItemData task) {
        // Same id + 1 key as the progress notification, e.g. record 0 maps to 1; only ids above 0
        // are cancelled, and nothing happens without a listener. The completion notice uses a
        // different id and tag and is not touched.
        long id = task.getId() + 1L;
        if (id > 0 && listener != null) {
            listener.cancelNotification(id);
        }
    }

    private void showProgressNotification(final DownloadItemData task) {
        try {
            String title;
            Intent intent = new Intent();
            intent.setClassName(this.mContext, "com.calmeto.main.myfile.MyFileActivity");
            intent.putExtra("re", 31);
            // Record id shifted by one, matching cancelNotification; the long is narrowed to int.
            int notificationId = (int) (task.getId() + 1L);
            long startTimestamp;
            if (this.startTimes.get(notificationId) == null) {
                startTimestamp = System.currentTimeMillis();
                this.startTimes.put(notificationId, startTimestamp);
            } else {
                startTimestamp = this.startTimes.get(notificationId);
            }

            long size = task.getCurrentBytes();
            long totalSize = task.getTotalBytes();
            String speedStr = task.getSpeed();
            title = task.getTitle();

            // A record without a title posts nothing.
            if (TextUtils.isEmpty(title)) {
                return;
            }

            String progressText;
            // m3u8 records show only the running label, without byte counts or speed.
            if (task.isM3u8()) {
                progressText = runningText;
            } else {
                progressText = buildProgressText(size, totalSize, speedStr);
            }

            String extension = FileOpener.getExtension(title);
            int bigIconRes = FileTypeHelper.instance.getBigIconRes(extension);

            // Nothing is posted until the total size is known and positive, e.g. a record
            // reporting 0 total bytes never gets a progress notification.
            if (totalSize > 0 && !TextUtils.isEmpty(title)) {
                this.builder.setWhen(startTimestamp);
                this.builder.setContentText(progressText);

                // Titles over 80 characters are cut to their first 80 plus an ellipsis.
                if (title.length() > 80) {
                    this.builder.setContentTitle(title.substring(0, 80) + "...");
                } else {
                    this.builder.setContentTitle(title);
                }

                this.builder.setLargeIcon(FileTypeHelper.instance.toBitmap(mContext, bigIconRes));
                this.builder.setSmallIcon(this.iconProvider.getSmallIconRes());
                // The bar's maximum is 1000, so a download progress of 250 draws a quarter-full
                // bar.
                this.builder.setProgress(1000, task.getDownloadProgress(), false);
                this.builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                Notification notification = builder.build();
                listener.showNotification(notificationId, notification);
            }
        } catch (Exception e) {
            AppLog.e("jdoe", e.getMessage());
        }
    }


    /**
     * Display notification after download completed
     */
    private void showCompletionNotification(final DownloadItemData task) {
        try {
            // Offset by 1000 instead of 1 and posted with its own tag, so it does not replace the
            // ongoing progress notification, e.g. record 5 yields 1005.
            int notificationId = (int) (task.getId() + 1000);
            Intent intent = new Intent();
            intent.setClassName(this.mContext, "com.calmeto.main.myfile.MyFileActivity");
            PendingIntent pIntent = PendingIntent.getActivity(BaseApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Created on every call on O and later; registering an existing channel id again
                // is allowed by Android.
                NotificationChannel mChannel = new NotificationChannel("TASK_FINISH", "Download completion message",
                        NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TASK_FINISH");
            String title = task.getTitle();

            if (TextUtils.isEmpty(title)) {
                return;
            }

            String extension = FileOpener.getExtension(title);
            int bigIconRes = FileTypeHelper.instance.getBigIconRes(extension);

            if (TextUtils.isEmpty(title)) {
                return;
            }

            builder.setWhen(System.currentTimeMillis());
            // Fixed title, with the record's title as body text.
            builder.setContentTitle("下载成功");
            builder.setContentText(task.getTitle());
            builder.setLargeIcon(FileTypeHelper.instance.toBitmap(mContext, bigIconRes));
            builder.setSmallIcon(this.iconProvider.getSmallIconRes());
            builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(pIntent);
            // Removed automatically after 5000 ms.
            builder.setTimeoutAfter(5000);
            notificationManager.notify("TASK_FINISH", notificationId, builder.build());

        } catch (Exception e) {
            AppLog.e("jdoe", e.getMessage());
        }
    }

    /**
     * Builds the running label, two spaces, current and total size formatted compactly and joined
     * by a slash, five spaces, then the speed string as given.
     */
    private String buildProgressText(long size, long totalSize, String speedStr) {
        return new StringBuffer(runningText)
                .append("  " + FormatUtils.formatSizeCompact(size))
                .append("/").append(FormatUtils.formatSizeCompact(totalSize))
                .append("     ").append(speedStr).toString();
    }


    /**
     * Ignores its context and always returns the same download drawable as the small icon.
     */
    private static class IconProvider {
        public IconProvider(Context mContext) {
        }

        public int getSmallIconRes() {
            return R.drawable.ic_download_notification;
        }
    }
}
