/*
 * Builds and keeps a single ongoing music-playback notification drawn from a custom RemoteViews
 * layout with title, artist, thumbnail, a play button and back and forward 15-second buttons. The
 * shared instance keeps the NotificationManager, RemoteViews and built Notification from the last
 * buildNotification call, and the update methods change those same views and post them again under
 * id 101. So buildNotification has to run first; until then, and after cancelNotification clears
 * the manager, the update methods do nothing. It also times how long the notification stays up,
 * from build to cancel, and reports that duration to analytics.
 */
package com.calmeto.main.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.service.MusicPlayerService;
import com.syrenor.spn.music.service.PlaybackEvent.PlaybackStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.AnalyticsReporter;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.floatwindow.FloatWindowManager;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

public class MusicNotificationHelper {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static MusicNotificationHelper instance;
    /**
     * Set by buildNotification and cleared by cancelNotification; the update methods check it
     * before touching the views.
     */
    private NotificationManager notificationManager;
    /**
     * Replaced on every build; Glide callbacks and the update methods write into whichever
     * instance is current.
     */
    private RemoteViews remoteViews;
    /**
     * Built once per buildNotification call and posted again as is after each change to
     * remoteViews.
     */
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Only read and written through isStartPending and setStartPending.
     */
    private boolean startPending;
    /**
     * Last track passed to updateTitle, compared by reference so that repeat calls with the same
     * object are skipped.
     */
    private AudioBean currentAudio;
    /**
     * Wall-clock millis of the last build; -1 means no timing is running, so cancelNotification
     * reports a duration at most once per build.
     */
    private long startTime = -1;

    public static MusicNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (MusicNotificationHelper.class) {
                if (instance == null) {
                    instance = new MusicNotificationHelper();
                }
            }
        }
        return instance;
    }

    public Notification buildNotification(Context context, String thumbnail, String fileName, String artist) {
        return buildNotification(context, thumbnail, fileName, artist, null);
    }

    /**
     * playbackStatus picks the click target and the play button icon; when it is null, a tap opens
     * the player screen, the button keeps the layout's default icon and playState is left as it
     * was.
     */
    public Notification buildNotification(Context context, String thumbnail, String fileName, String artist, PlaybackStatus playbackStatus) {
        // record start time
        startTime = System.currentTimeMillis();
        // log analytics
        AnalyticsReporter.logEvent("dl_music_player_notify_play");
        AnalyticsFacade.setUserId("sd_musicPlayer_notification_start");

        NotificationCompat.Builder builder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_music_notification);
        // Ongoing means the user can't swipe it away, and setOnlyAlertOnce keeps the repeated
        // notify calls from the update methods from alerting again; sound and vibration are also
        // turned off on the channel below.
        builder = new NotificationCompat.Builder(context, FloatWindowManager.musicChannelId)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ResourceUtil.getString(R.string.name))
                .setWhen(System.currentTimeMillis())
                .setDefaults(8)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setContent(remoteViews);
        notificationBuilder = builder;

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the user's settings for it, so this
            // runs on every build without resetting them.
            NotificationChannel channel = new NotificationChannel(FloatWindowManager.musicChannelId, FloatWindowManager.musicChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(FloatWindowManager.musicChannelId);
        }

        PendingIntent intent;
        // Without a status, a tap opens MusicPlayerActivity in a new task; with one, it sends the
        // intent built by MusicPlayerService to that service.
        if (playbackStatus == null) {
            intent = PendingIntent.getActivity(DvbApplication.getContext(), 1, new Intent(DvbApplication.getContext(), MusicPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        } else {
            intent = PendingIntent.getService(DvbApplication.getContext(), 1, MusicPlayerService.createNotificationIntent(context), 0);
        }

        remoteViews.setOnClickPendingIntent(R.id.root_view, intent);

        // A null thumbnail makes isEmpty throw; the catch takes it, so the notification is still
        // shown, only without an image.
        try {
            if (!thumbnail.isEmpty()) {
                SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resources, Transition<? super Drawable> transition) {
                        // Only bitmap drawables can be set on a RemoteViews ImageView; other
                        // drawable types are ignored.
                        if (resources instanceof BitmapDrawable) {
                            remoteViews.setImageViewBitmap(R.id.music_thumb, ((BitmapDrawable) resources).getBitmap());
                            // If the image arrives before notification is built, this notify is
                            // skipped, but the bitmap is already on remoteViews, so the notify at
                            // the end of this method shows it.
                            if (notificationManager != null && notification != null) {
                                notificationManager.notify(101, notification);
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                };
                Glide.with(DvbApplication.getContext())
                        .load(thumbnail)
                        .into(target);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Html.fromHtml renders any markup or entities in the names; null becomes an empty string.
        remoteViews.setTextViewText(R.id.music_title, Html.fromHtml(fileName != null ? fileName : ""));
        remoteViews.setTextViewText(R.id.music_author, Html.fromHtml(artist != null ? artist : ""));
        // playState 1 means playing and shows the pause icon, 2 means paused and shows the play
        // icon; keeping it in step lets updatePlayState skip a state that is already shown.
        if (playbackStatus != null) {
            if (playbackStatus == PlaybackStatus.PLAYING) {
                playState = 1;
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_pause);
            } else {
                playState = 2;
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_play_arrow);
            }
        }

        notification = builder.build();

        // add last 15 seconds intent
        Intent last15Int = new Intent().setClass(DvbApplication.getContext(), MusicPlayerActivity.MusicReceiver.class);
        // Each button sends a broadcast to MusicPlayerActivity.MusicReceiver with a "notification"
        // extra of 2, 3 or 4 naming the button; the distinct request codes keep the three
        // PendingIntents apart, since intents that differ only in extras would resolve to the same
        // one, and FLAG_UPDATE_CURRENT replaces any older extras.
        last15Int.putExtra("notification", 2);
        PendingIntent last15PendingIntent = PendingIntent.getBroadcast(DvbApplication.getContext(), 2, last15Int, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.last_15s, last15PendingIntent);
        // add next 15 seconds intent
        Intent next15Int = new Intent().setClass(DvbApplication.getContext(), MusicPlayerActivity.MusicReceiver.class);
        next15Int.putExtra("notification", 3);
        PendingIntent next15PendingIntent = PendingIntent.getBroadcast(DvbApplication.getContext(), 3, next15Int, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.next_15s, next15PendingIntent);
        // add play option
        Intent playOptionInt = new Intent().setClass(DvbApplication.getContext(), MusicPlayerActivity.MusicReceiver.class);
        playOptionInt.putExtra("notification", 4);
        PendingIntent playOptionPendingIntent = PendingIntent.getBroadcast(DvbApplication.getContext(), 4, playOptionInt, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_btn, playOptionPendingIntent);

        // Every notify and cancel in this class uses id 101, so each post replaces the one
        // notification.
        notificationManager.notify(101, notification);
        return notification;
    }

    /**
     * 0 after a reset, 1 playing, 2 paused; set by buildNotification and updatePlayState, reset by
     * cancelNotification and setStartPending.
     */
    int playState = 0;

    /**
     * Returns early when state equals playState, so the thumbnail is then not reloaded either; a
     * state other than 1 or 2 changes no icon but still posts again.
     */
    public void updatePlayState(int state, String thumbnail) {
        Log.d("MusicNotificationUtils", "state:1" + state);
        if (playState == state) return;
        Log.d("MusicNotificationUtils", "state:2" + state);
        playState = state;
        if (remoteViews != null && notificationManager != null) {
            Log.d("MusicNotificationUtils", "state:3" + state);
            if (playState == 1) {
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_pause);
            } else if (playState == 2) {
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_play_arrow);
            }
            try {
                if (!thumbnail.isEmpty()) {
                    SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resources, Transition<? super Drawable> transition) {
                            // Unlike the build path, this callback only sets the bitmap; it
                            // appears with the next notify of this notification.
                            if (resources instanceof BitmapDrawable) {
                                remoteViews.setImageViewBitmap(R.id.music_thumb, ((BitmapDrawable) resources).getBitmap());
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                    };
                    Glide.with(DvbApplication.getContext())
                            .load(thumbnail)
                            .into(target);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            notificationManager.notify(101, notification);
        }
    }

    /**
     * The same object as last time returns early; null clears currentAudio but changes nothing on
     * screen. Only the title is replaced; artist and thumbnail keep their values.
     */
    public void updateTitle(AudioBean mediaFile) {
        Log.d("MusicNotificationUtils", "updateCurrentTitle:" + currentAudio);

        if (currentAudio == mediaFile) return;

        currentAudio = mediaFile;
        if (remoteViews != null && notificationManager != null && mediaFile != null) {
            Log.d("MusicNotificationUtils", "state:3" + currentAudio);
            remoteViews.setTextViewText(R.id.music_title, Html.fromHtml(mediaFile.getTitle() != null ? mediaFile.getTitle() : ""));
            notificationManager.notify(101, notification);
        }
    }

    /**
     * Applies the icon for the current playState again and posts, even when the state has not
     * changed; with playState 0 it only posts.
     */
    public void refreshPlayButton() {
        if (remoteViews != null && notificationManager != null) {
            if (playState == 1) {
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_pause);
            } else if (playState == 2) {
                remoteViews.setImageViewResource(R.id.play_btn, R.drawable.svg_icon_play_arrow);
            }
            notificationManager.notify(101, notification);
        }
    }

    /**
     * Removes the notification and clears manager and notification so updates stop until the next
     * build, then reports how long it was up; remoteViews stays set.
     */
    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(101);
            notificationManager = null;
        }
        notification = null;
        playState = 0;
        if (startTime != -1) {
            // Integer division drops the remainder: 61,500 ms gives 61 and is logged as "61s".
            long diff = System.currentTimeMillis() - startTime;
            long seconds = diff / 1000;
            // log analytics
            AnalyticsReporter.logEventWithParam("dl_music_play_notify_play_duration", "duration", seconds + "s");
            ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
            segment.setSegTimes(seconds);
            AnalyticsFacade.registerListener("sd_musicPlayer_notification_duratio", segment);
            // reset start time.
            startTime = -1;
        }
    }

    public boolean canShowNotifications() {
        // Reads the app-level notification switch through NotificationManagerCompat; the music
        // channel's own setting is not checked here.
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(DvbApplication.getContext());
        boolean pemiss = managerCompat.areNotificationsEnabled();
        return pemiss;
    }

    public boolean isStartPending() {
        return startPending;
    }

    public void setStartPending(boolean startPending) {
        // Resetting playState makes the next updatePlayState apply whatever state it gets, even
        // one equal to the old value.
        playState = 0;
        this.startPending = startPending;
    }
}
