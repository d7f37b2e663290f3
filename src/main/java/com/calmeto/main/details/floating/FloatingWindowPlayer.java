/*
 * Plays video in a small draggable overlay window from a foreground service. onStartCommand
 * accepts only the first start, and only when the intent's time mark equals
 * FloatingWindowHelper.popupStartTime. It then builds the player, adds an invisible full-screen
 * measuring overlay and the player window, and picks a source: direct URLs, a handed-over
 * PlayParams, or a video id looked up by an AnalysisThread. The ExoPlayer instance can arrive from
 * FloatingWindowHelper.mediaSource and is passed back through
 * FloatingWindowHelper.startRelateViewDetails when the full player opens. Window size and position
 * are clamped to the overlay's bounds and the position is kept in shared preferences, while a
 * notification tracks title, author and cover.
 */
package com.calmeto.main.details.floating;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.syrenor.videoplayer.exo.PlayerControls;
import com.syrenor.videoplayer.exo.PlayerHost;
import com.syrenor.videoplayer.exo.PlayerView;
import com.syrenor.videoplayer.ui.ControlCallbacks;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.DensityUtil;
import com.download.turbo.start.LoadingActivity;
import com.calmeto.main.details.AnalysisThread;
import com.calmeto.main.details.PlayListener;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.util2.AppUtil;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.video.VideoInfo;
import com.calmeto.main.video.VideoList;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.player.event.PlayerEvent;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatingWindowPlayer extends Service implements PlayerHost, PlayListener {

    /**
     * Container that holds playerView and is added as the movable overlay window; its size and
     * position live in floatParams.
     */
    FrameLayout floatView;
    /**
     * Full-screen, untouchable window whose on-screen location and size give the bounds used to
     * clamp the player window.
     */
    FrameLayout overlayView;
    WindowManager.LayoutParams overlayParams;
    private WindowManager windowManager;
    private WindowManager.LayoutParams floatParams;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private PlayerControls controls;

    /**
     * The same id is used for the builder and for the channel created on API 26 and later.
     */
    public static String CHANNEL_ID = "FloatingWindow_channelId";
    public static String CHANNEL_NAME = "FloatingWindow";

    private NotificationManager notificationManager;

    private IBinder binder;

    /**
     * Fetched lazily on the first audio focus request; abandonAudioFocus does nothing while it is
     * still null.
     */
    AudioManager audioManager;
    private SharedPreferences preferences;

    /**
     * Stored in portrait terms: onCreate swaps the two values so screenWidth is always the shorter
     * side of the display.
     */
    private int screenWidth;
    private int screenHeight;
    private Drawable closeIcon;

    private AnalysisThread urlAnalyzeTask;
    /**
     * Title, author and cover feed showNotification; each Glide cover load replaces coverBitmap
     * and rebuilds the notification.
     */
    private String title;
    private String author;
    private Bitmap coverBitmap;
    /**
     * Width divided by 5/3 gives the window height, so the window keeps a 5:3 aspect; the other
     * two ratios are fractions of screenWidth for size modes 2 and default.
     */
    private final float ratio53 = 5.0f/3;
    private final float ratio34 = 3.0f/4;
    private final float ratio49 = 4.0f/9;

    /**
     * Set once in onDestroy; Glide callbacks and permissionCheck test it so results that arrive
     * after teardown are dropped.
     */
    private boolean released;

    /**
     * When this is null or has no videos list, the play-end screen falls back to nextVideoId and
     * the cover URLs from the intent.
     */
    private VideoList videoDetail;
    private String nextCoverUrl;
    private String curCoverUrl;
    private String nextVideoId;
    private String curVideoId = "";

    /**
     * Emptied, blocked and set to null in onDestroy; permissionCheck returns early once it reports
     * blocked.
     */
    GuardedHandler handler = new GuardedHandler();
    /**
     * Handed to each AnalysisThread created by asyncAnalysisVideoUrl.
     */
    private GuardedHandler workHandler = new GuardedHandler();

    /**
     * Only the first onStartCommand does any setup; later starts of the running service return
     * without changes.
     */
    private boolean firstStart = true;

    /**
     * False until the first showNotification call, which uses startForeground; later calls post
     * under the same id 100 to replace the shown notification.
     */
    boolean foregroundStarted = false;
    private boolean autoPlay = true;
    private boolean localVideoPlay = true;

    /**
     * Set by prepare() or taken from FloatingWindowHelper.playParams, and passed on to the full
     * player by openFullPlayer.
     */
    private PlayParams pendingVideoInfo;

    private boolean prepared;
    private String videoUrl;
    private String audioUrl;
    private String subtitleUrl;

    /**
     * Read from the intent with a default of true, forced to true when a rotation opens the full
     * player, and passed on as that player's landscape flag.
     */
    private boolean hopeLandscape = false;

    private OrientationEventListener orientationListener;

    private String playUrl = "";

    private final boolean enabled = true;
    /**
     * Tri-state: null until the sensor first reports portrait, so a landscape reading before any
     * portrait reading never opens the full player.
     */
    private Boolean landscapeMark = null;

    /**
     * Logs an analytics event only for the double-tap back and forward actions, tagged with
     * VideoDetailsActiv.from; every other action is ignored.
     */
    private ControlCallbacks.DottingListener dottingListener = new ControlCallbacks.DottingListener() {
        @Override
        public void onDotting(String operate, String type, String status, String action, String extra) {
            Map<String, String> map = new HashMap<>();
            map.put("from", VideoDetailsActiv.from);

            if ("dblclick_back".equals(action)) {
                map.put("type", "backword");
                AnalyticsReporter.logEventWithParams("dl_video_player_15s", map);
            }
            else if ("dblclick_forward".equals(action)) {
                map.put("type", "forward");
                AnalyticsReporter.logEventWithParams("dl_video_player_15s", map);
            }
        }
    };

    private String lastVideoKey = "";
    private List<String> urlList = new ArrayList<String>();
    private String lastVideoId = "";
    private String videoPath = "";
    private String audioPath = "";
    /**
     * Only the first preparePlay checks whether a handed-over player already holds media; later
     * calls always prepare the new source.
     */
    private boolean firstPrepare = true;

    @Override
    public void onCreate() {
        // The same preference file is given to PlayerControls and holds the window position
        // ("floating_x", "floating_y") and the mute flag.
        preferences = getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // For example, metrics of 2340x1080 in landscape become screenWidth 1080 and screenHeight
        // 2340.
        if (screenWidth > screenHeight) {
            screenWidth = displayMetrics.heightPixels;
            screenHeight = displayMetrics.widthPixels;
        }

        closeIcon = AppHelper.getDrawable(FloatingWindowPlayer.this, R.drawable.svg_icon_close_b);

        // for eventbus
        BusRegistrar.register(this);

        // Starts before any start command arrives; a portrait-then-landscape turn can later call
        // openFullPlayer.
        startOrientationListener();
    }

    /**
     * Builds the notification from the current title, author and cover. It is called again
     * whenever the cover or play params change, and only the first call promotes the service to
     * the foreground.
     */
    private void showNotification() {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName("free.speedvpn.video.downloader", LoadingActivity.class.getName()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent.getActivity(FloatingWindowPlayer.this, 0, notificationIntent, 0);

        PendingIntent contentIntent;
        // Tapping the notification opens LoadingActivity as a launcher entry, reusing the existing
        // task when possible.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FloatingWindowPlayer.this, CHANNEL_ID);

        // Channels are required from API 26; creating the channel again with the same id on later
        // calls does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        String title_here = this.title;
        String author_here = this.author;

        // Null title or author become empty strings so the builder never receives null text.
        if (title_here == null) {title_here = "";};
        if (author_here == null) {author_here = "";};

        // In debug builds every notification after the first is prefixed with "22" so updates can
        // be told apart from the first post.
        if (foregroundStarted && AppHelper.isDebug()) {
            title_here = "22" + title_here;
            author_here = "22" + author_here;
        }

        Bitmap cover_here = this.coverBitmap;

        // Without a cover, a plain notification with default sound, vibration and lights is used;
        // with a cover, BigPictureStyle shows it, and bigLargeIcon(null) hides the small thumbnail
        // when the notification is expanded.
        if (cover_here == null) {
            DebugConfig.debug("FloatingWindowPlayer-notification-（cover_here == null）->");

            notificationBuilder.setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title_here)
                    .setContentText(author_here)
                    .setContentIntent(contentIntent);
        }
        else {
            DebugConfig.debug("FloatingWindowPlayer-notification-（cover_here != null）->");

            notificationBuilder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(cover_here)
                    .setContentTitle(title_here)
                    .setContentText(author_here)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .setSummaryText(author_here)
                            .bigPicture(cover_here)
                            .bigLargeIcon(null)
                    )
                    .setContentIntent(contentIntent);
        }

        // Using id 100 in both branches means updates replace the foreground notification instead
        // of adding new ones; onDestroy cancels that id.
        if (foregroundStarted) {
            notificationManager.notify(100, notificationBuilder.build());
        }
        else {
            foregroundStarted = true;
            startForeground(100, notificationBuilder.build());
        }

        DebugConfig.debug("200819f-FloatingWindowPlayer-notification-99-notification_init->" + foregroundStarted);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context call made by this service goes through the context returned by
        // AudioContextWrapper.wrap.
        super.attachBaseContext(AudioContextWrapper.wrap(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns START_NOT_STICKY in every case, so the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (firstStart && !released) {
            firstStart = false;

            // A missing extra reads as -1; any mark that differs from the helper's current
            // popupStartTime stops the service without showing anything.
            boolean passMark = (intent.getLongExtra("time_mark", -1) == FloatingWindowHelper.popupStartTime);

            if (passMark) {
                // Order matters: initPlayer creates playerView, which addFloatView inserts, and
                // addOverlayView must run first because adjustWindowSize reads overlayView.
                initPlayer();
                addOverlayView();
                addFloatView();
                ensurePopupPermission();

                String uri_video = intent.getStringExtra("uri_video");
                String uri_audio = intent.getStringExtra("uri_audio");
                String uri_subtitle = intent.getStringExtra("uri_subtitle");

                long seekToTime = intent.getLongExtra("seekToTime", -1);

                // Both flags default to false when the extra is missing, overriding the true field
                // initialisers.
                autoPlay = intent.getBooleanExtra("autoPlay_mark", false);
                localVideoPlay = intent.getBooleanExtra("LocalVideoPlayMark", false);

                nextVideoId = intent.getStringExtra("nextVideoId");
                nextCoverUrl = intent.getStringExtra("nextCoverUrl");

                curVideoId = intent.getStringExtra("curVideoId");
                curCoverUrl = intent.getStringExtra("curCoverUrl");

                title = intent.getStringExtra("title");
                author = intent.getStringExtra("author");

                hopeLandscape = intent.getBooleanExtra("HopeLandscapeMark", true);

                DebugConfig.debug("200819f-FloatingWindowPlayer-onStartCommand-uri_video->" + uri_video +
                        "\n-uri_audio->" + uri_audio +
                        "\n-uri_subtitle->" + uri_subtitle +
                        "\n-seekToTime->" + seekToTime +
                        "-autoPlay_mark->" + autoPlay +
                        "-LocalVideoPlayMark->" + localVideoPlay +
                        "-curVideoId->" + curVideoId + "-curCoverUrl->" + curCoverUrl +
                        "\n-nextVideoId->" + nextVideoId + "-nextCoverUrl->" + nextCoverUrl +
                        "\n-HopeLandscapeMark->" + hopeLandscape +
                        "-title->" + title + "-author->" + author
                );

                boolean doFetch = false;

                // For local files the cover is loaded on this thread from curCoverUrl, and any
                // thumbnail handed over through the helper is discarded.
                if (localVideoPlay) {
                    FloatingWindowHelper.thumbnail = null;
                    coverBitmap = AppHelper.loadBitmap(curCoverUrl);

                    preparePlay(uri_video, uri_audio, uri_subtitle, seekToTime);
                }
                else {
                    // The handed-over thumbnail and PlayParams are consumed and their static slots
                    // cleared, so a later popup cannot pick them up again.
                    if (FloatingWindowHelper.thumbnail != null) {
                        coverBitmap = FloatingWindowHelper.thumbnail;
                        FloatingWindowHelper.thumbnail = null;
                    }

                    if (FloatingWindowHelper.playParams != null) {
                        pendingVideoInfo = FloatingWindowHelper.playParams;
                        FloatingWindowHelper.playParams = null;
                    }

                    // Source priority: a non-empty video URL plays directly; otherwise pending
                    // PlayParams are only stored; otherwise the id goes to playVideo, which loads
                    // its own cover.
                    if (uri_video != null && !uri_video.equals("")) {
                        preparePlay(uri_video, uri_audio, uri_subtitle, seekToTime);
                    }
                    else if (pendingVideoInfo != null) {
                        prepare(pendingVideoInfo, true);
                    } else {
                        playVideo(curVideoId, curCoverUrl);
                        doFetch = true;
                    }
                }

                // doFetch stops a second cover download when playVideo has already started
                // loadShutterCover for the same URL.
                if (coverBitmap == null && !doFetch) {
                    loadCoverBitmap(curCoverUrl);
                }

                // If prepare() above already posted a notification, this call only updates it.
                showNotification();
            }
            else {
                stopSelf(-1);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Re-checks the overlay permission: it does nothing after teardown or while handler is
     * blocked, and stops the service if the permission is gone.
     */
    private Runnable permissionCheck = new Runnable() {
        @Override
        public void run() {
            try {
                if (handler.isBlocked() || released) {
                    return;
                }

                if (FloatingPermission.hasPermission(FloatingWindowPlayer.this)) {
                    DebugConfig.debug("200819f-FloatingWindowPlayer-checkPopupPermissionRunable-yes");
                    ensurePopupPermission();
                }
                else {
                    DebugConfig.debug("200819f-FloatingWindowPlayer-checkPopupPermissionRunable-no");
                    stopSelf(-1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches to the given video id and cover: it broadcasts a PlayerEvent of type 2, reuses or
     * creates the player, shows the cover and buffering view, then starts the URL lookup unless
     * playing a local file.
     */
    private void playVideo(String videoId, String cover_url) {
        DebugConfig.debug("200819f-VideoDetailsActiv-PlayVideo-videoId->" + videoId + "-cover_url->" + cover_url);

        // onEvent below ignores type 2, so this broadcast does not pause this service's own
        // player.
        BusRegistrar.post(new PlayerEvent(2));

        curVideoId = videoId;
        curCoverUrl = cover_url;

        initPlayer();
        loadShutterCover(cover_url);
        playerView.showBufferingView();

        // The URL built from the id is stored as playUrl and, for non-local playback, given to the
        // lookup thread.
        String cacheKey = AppUtil.getYoutubeUrl(videoId);

        playUrl = cacheKey;

        if (localVideoPlay) {
            playerView.setExitFullScreenVisible(false);
        }
        else {
            asyncAnalysisVideoUrl(cacheKey);
        }
    }

    /**
     * Loads the cover asynchronously with Glide; when it arrives, the bitmap becomes the
     * notification cover. A drawable that is not a BitmapDrawable throws ClassCastException, which
     * the catch logs, leaving the cover unchanged.
     */
    private void loadCoverBitmap(String url) {
        SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {

            @Override
            public void onStart() {
                super.onStart();

                DebugConfig.info("GlideActiv-SimpleTarget-onStart-01");
            }

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                DebugConfig.info("GlideActiv-SimpleTarget-onResourceReady-01");

                try {
                    // Glide may deliver after onDestroy, so the result is dropped once the view is
                    // gone or the service is released.
                    if (playerView == null || released) {
                        return;
                    }

                    coverBitmap = ((BitmapDrawable)(drawable.getCurrent())).getBitmap();

                    showNotification();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        try {
            Glide.with(FloatingWindowPlayer.this)
                    .load(url)
                    .into(simpleTarget);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like loadCoverBitmap, and also shows the image as the player's shutter before the first
     * frame; it records url as curCoverUrl before loading.
     */
    private void loadShutterCover(String url) {
        curCoverUrl = url;

        SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {

            @Override
            public void onStart() {
                super.onStart();

                DebugConfig.info("GlideActiv-SimpleTarget-onStart-01");
            }

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                DebugConfig.info("GlideActiv-SimpleTarget-onResourceReady-01");

                try {
                    if (playerView == null || released) {
                        return;
                    }

                    // setShutterAlpha is called before the drawable is set; the guard above
                    // ensures playerView still exists.
                    playerView.setShutterAlpha(true);
                    playerView.setShutterDrawable(drawable.getCurrent());

                    coverBitmap = ((BitmapDrawable)(drawable.getCurrent())).getBitmap();

                    showNotification();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        try {
            Glide.with(FloatingWindowPlayer.this)
                    .load(url)
                    .into(simpleTarget);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called repeatedly from onStartCommand, playVideo and openFullPlayer: controls, player
     * and playerView are each created only when missing, while every call re-prepares the view and
     * binds the current player to it.
     */
    private void initPlayer() {
        // Controls are created before playerView because toggleMute, called below, writes the mute
        // state into controls.
        if (controls == null) {
            controls = new PlayerControls(this, preferences);

            controls.getCloseButton().setOnClickListener(controlClickListener);
            controls.getResizeButton().setOnClickListener(controlClickListener);
            controls.getFullScreenButton().setOnClickListener(controlClickListener);
            controls.getMuteButton().setOnClickListener(controlClickListener);
        }

        // reuse the player handed over by the full-screen player, if any
        if (FloatingWindowHelper.mediaSource != null) {
            // The static slot is cleared after taking the player, so this service becomes its only
            // holder.
            player = FloatingWindowHelper.mediaSource;

            FloatingWindowHelper.mediaSource = null;
        }

        // Created only when nothing was handed over; repeat off lets playback reach its end so
        // playEndListener runs.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(
                    DvbApplication.getContext(),
                    new DefaultRenderersFactory(DvbApplication.getContext())).build();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }

        if (playerView == null) {
            playerView = new PlayerView(this);

            playerView.setPlayEndListener(playEndListener);
            playerView.setOnPlayerError(errorListener);

            playerView.setDottingListener(dottingListener);
            playerView.setNextStartPlay(nextStartListener);

            // On this first call muted is still null, so the saved flag is applied without being
            // flipped, logged or saved again.
            toggleMute();
        }

        playerView.prepareView();

        playerView.setPlayer(player);
        playerView.setControlsEnabled(false);
    }

    /**
     * Choosing the suggested video on the end screen restarts playback through playVideo with that
     * id and cover.
     */
    private PlayerView.NextPlayListener nextStartListener = new  PlayerView.NextPlayListener() {
        @Override
        public void onNextPlay(String videoId, String cover_url) {
            playVideo(videoId, cover_url);
        }
    };

    /**
     * At the end of playback, progress updates stop and the next-play panel is filled: local files
     * get an empty panel; without a video list it shows nextVideoId when autoPlay is set,
     * otherwise only the current cover; with a list it uses the first entry. Every path, including
     * the catch, returns true.
     */
    private PlayerView.PlayEndListener playEndListener = new PlayerView.PlayEndListener() {
        @Override
        public boolean onPlayEnd() {
            DebugConfig.debug("200819f-VideoDetailsActiv-PlayEndListener-autoPlay_mark->");

            try {
                playerView.stopProgressUpdate();
                playerView.hideController();
                playerView.resetPlayState();

                if (localVideoPlay) {
                    playerView.showNextPlay(null, null, "");

                    return true;
                }

                if (videoDetail == null || videoDetail.videos == null) {
                    if (autoPlay) {
                        playerView.showNextPlay(nextVideoId, nextCoverUrl, "");
                    }
                    else {
                        playerView.showNextPlay(null, curCoverUrl, "");
                    }

                    return true;
                }

                VideoInfo videoInfo = videoDetail.videos.get(0);

                String cover_url = videoInfo.url_high;

                // Cover fallback: url_high, then url_medium if that is null or empty, then
                // url_default.
                if (cover_url == null || cover_url.equals("")) {
                    cover_url = videoInfo.url_medium;
                }

                if (cover_url == null || cover_url.equals("")) {
                    cover_url = videoInfo.url_default;
                }

                // With autoPlay off, no id is passed, so the panel shows only the cover and title
                // "" instead of a playable suggestion.
                if (autoPlay) {
                    playerView.showNextPlay(videoInfo.videoId, cover_url, videoInfo.title);
                }
                else {
                    playerView.showNextPlay(null, cover_url, "");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    };

    /**
     * Shows an error panel whose text depends on network availability. With a null error, the
     * retry button replays the current id and cover through playVideo; otherwise it unlocks
     * controls, and the button logs the error type and calls player.retry().
     */
    private PlayerView.PlayerErrorListener errorListener = new PlayerView.PlayerErrorListener() {
        @Override
        public void onError(ExoPlaybackException error, int playerState, String videoId) {
            try {
                DebugConfig.debug("200819f-VideoDetailsActiv-resolutionClickListener-01-error.toString->" + error.toString() + "-error.type->" + error.type);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // playerView is null after onDestroy, so late errors are ignored.
            if (playerView == null) {
                return;
            }

            playerView.hideBufferingView();
            playerView.setControllerShown(false);

            if (AppHelper.isNetworkAvailable(playerView.getContext())) {
                playerView.setPlayErrorText("" +  playerView.getResources().getText(R.string.load_fail));
            }
            else {
                playerView.setPlayErrorText("" +  playerView.getResources().getText(R.string.network_failed));
            }

            playerView.setPlayErrorVisible(true);

            if (error == null) {
                playerView.setErrorButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            playerView.setPlayErrorVisible(false);
                            playVideo(curVideoId, curCoverUrl);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            else {
                playerView.unlockControls(true);

                playerView.setErrorButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( error.type == ExoPlaybackException.TYPE_SOURCE) {
                            DebugConfig.debug("200713p-VideoDetailsActiv-onPlayerError-TYPE_SOURCE");
                        }
                        else if ( error.type == ExoPlaybackException.TYPE_RENDERER) {
                            DebugConfig.debug("200713p-VideoDetailsActiv-onPlayerError-TYPE_RENDERER");
                        }
                        else if ( error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                            DebugConfig.debug("200713p-VideoDetailsActiv-onPlayerError-TYPE_UNEXPECTED");
                        }
                        else if ( error.type == ExoPlaybackException.TYPE_REMOTE) {
                            DebugConfig.debug("200713p-VideoDetailsActiv-onPlayerError-TYPE_REMOTE");
                        }
                        else if ( error.type == 4) {
                            DebugConfig.debug("200713p-VideoDetailsActiv-onPlayerError-TYPE_OUT_OF_MEMORY");
                        }

                        playerView.setPlayErrorVisible(false);
                        player.retry();
                    }
                });
            }

        }
    };

    /**
     * PlayerHost error callback; it goes through the same handling as errors reported by
     * playerView.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error, int playerState, String videoId) {
        errorListener.onError(error, playerState, videoId);
    }

    /**
     * Tears down the current lookup thread, if any, and drops the reference so
     * asyncAnalysisVideoUrl can start a new one.
     */
    private void stopUrlAnalyzeTask() {
        if (urlAnalyzeTask != null) {
            try {
                urlAnalyzeTask.clear();
                urlAnalyzeTask.interrupt();
                urlAnalyzeTask = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops any earlier lookup first so only one thread from this service works at a time; the new
     * thread receives this service, workHandler and the URL.
     */
    private void asyncAnalysisVideoUrl(String youtubeUrl) {
        DebugConfig.debug("200819f-VideoDetailsActiv-asyncAnalysisVideoUrl-01-time->" + System.currentTimeMillis());

        stopUrlAnalyzeTask();

        urlAnalyzeTask = new AnalysisThread(FloatingWindowPlayer.this, workHandler, youtubeUrl);
        urlAnalyzeTask.start();
    }

    /**
     * Only stores the params and refreshes the notification; playback is not started here.
     */
    @Override
    public void prepare(PlayParams sliceVideoInfo, boolean openLoadingView) {
        pendingVideoInfo = sliceVideoInfo;

        showNotification();
    }

    /**
     * Builds a media source and starts playback. A URL ending in .m3u8 uses HLS; anything else
     * plays progressively, merged with a separate audio source and a TTML subtitle source when
     * given. A null video URL returns with no state changed; for example video "a.mp4", audio
     * "b.m4a" and an empty subtitle give a two-source MergingMediaSource.
     */
    private void preparePlay(String url_video, String url_audio, String url_subtitle, long seekToTime) {
        DebugConfig.debug("200819f-VideoDetailsActiv-preparePlayDo-url_video->" + url_video +
                "\n-url_audio->" + url_audio +
                "\n-url_subtitle->" + url_subtitle
        );

        if (url_video == null) {
            return;
        }

        videoUrl = url_video;
        audioUrl = url_audio;
        subtitleUrl = url_subtitle;

        boolean need_prepare = false;

        videoPath = url_video;
        audioPath = url_audio;
        need_prepare = true;

        BaseMediaSource mediaSource;

        Uri videoUri = Uri.parse(url_video);

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "free.speedvpn.video.downloader"));

        DefaultExtractorsFactory extractorsFactory =
                new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

        // The check ignores case, so "LIVE.M3U8" counts, but a URL with a query string after
        // ".m3u8" does not and is played progressively.
        if (url_video.toLowerCase().endsWith(".m3u8")) {
            setLiveStreaming(true);

            mediaSource =
                    new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        }
        else {
            setLiveStreaming(false);

            // With no separate audio, the video source stands alone unless a subtitle is given, in
            // which case both are merged.
            if (url_audio == null || url_audio.equals("")) {
                ArrayList<MediaSource> mediaSourceList = new ArrayList();

                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(videoUri);

                mediaSourceList.add(mediaSource);

                if (url_subtitle != null && !url_subtitle.equals("")) {
                    Format textFormat = Format.createTextSampleFormat(
                            null,
                            "application/ttml+xml",
                            1,
                            null);

                    MediaSource subtitleSource =
                            new SingleSampleMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(url_subtitle), textFormat, -9223372036854775807L);

                    mediaSourceList.add(subtitleSource);

                    mediaSource =
                            new MergingMediaSource(mediaSourceList.toArray(new MediaSource[0]));
                }
            }
            else {
                // Separate video and audio files are merged into one source so both tracks play
                // together.
                ArrayList<MediaSource> mediaSourceList = new ArrayList();

                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(videoUri);
                mediaSourceList.add(mediaSource);

                Uri audioUri = Uri.parse(url_audio);

                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(audioUri);
                mediaSourceList.add(mediaSource);

                if (url_subtitle != null && !url_subtitle.equals("")) {
                    Format textFormat = Format.createTextSampleFormat(
                            null,
                            "application/ttml+xml",
                            1,
                            null);

                    MediaSource subtitleSource =
                            new SingleSampleMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(url_subtitle), textFormat, -9223372036854775807L);

                    mediaSourceList.add(subtitleSource);
                }

                mediaSource =
                        new MergingMediaSource(mediaSourceList.toArray(new MediaSource[0]));
            }

            // Speed and keep-screen-on are applied only to non-HLS sources.
            playerView.applySpeed();
            playerView.setKeepScreenOn(true);
        }

        // on the first prepare, a player handed over with a source already loaded is kept as is
        if (firstPrepare) {
            firstPrepare = false;
            // A handed-over player with media already loaded keeps its source and position; a new
            // player reports 0 items and is prepared with the built source.
            need_prepare = (player.getMediaItemCount() == 0);
        }

        if (need_prepare) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);

            // Only positive positions seek: -1 (missing extra) and 0 both start from the
            // beginning, and no seek happens when prepare was skipped.
            if (seekToTime > 0) {
                player.seekTo(seekToTime);
            }
        }

        // Focus is requested even when prepare was skipped, so the kept player can still be paused
        // by focus loss.
        requestAudioFocus();

        DebugConfig.warn("200819f-VideoDetailsActiv-preparePlayDo-99");
    }

    /**
     * Any focus loss, including transient and duckable loss, pauses playback; regaining focus is
     * not handled, so playback stays paused until resumed another way.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    pausePlayback();
                    break;
            }
        }
    };

    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        try {
            // Requests full, lasting focus on the music stream; a thrown exception is logged and
            // playback goes on without focus.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Pausing through setPlayWhenReady(false) keeps the player prepared and at its current
     * position.
     */
    private void pausePlayback() {
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs playerView to exist, which holds because preparePlay only runs after initPlayer.
     */
    public void setLiveStreaming(boolean mark) {
        getResources().getString(R.string.network_invalid);

        DebugConfig.debug("VideoDetailsActiv-setLiveStreaming-mark->" + mark);

        playerView.setLiveStreaming(mark);
    }

    /**
     * Wraps playerView in a black frame and adds it as an overlay window: TYPE_PHONE before API
     * 26, TYPE_APPLICATION_OVERLAY from then on. Not focusable, so keys and back go to whatever is
     * underneath, and the screen stays on while it is shown.
     */
    private void addFloatView() {
        floatView = new FrameLayout(FloatingWindowPlayer.this);
        floatView.setBackgroundColor(Color.argb(255, 0, 0, 0));

        FrameLayout.LayoutParams floatInnerParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        floatInnerParams.gravity = Gravity.TOP | Gravity.LEFT;
        playerView.setLayoutParams(floatInnerParams);
        floatView.addView(playerView);

        int windowFlags;
        int type;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // 720x720 is only a starting size; adjustWindowSize replaces both values before the window
        // is added.
        floatParams = new WindowManager.LayoutParams(720, 720, type, windowFlags, PixelFormat.TRANSLUCENT);
        floatParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        floatParams.x = 0;
        floatParams.y = 0;

        // -100 marks a position that was never saved. On a 1080x2340 screen in the default size
        // mode, adjustWindowSize(true) then makes the window 480x288 and places it at x=600,
        // y=2052.
        floatParams.x = preferences.getInt("floating_x", -100);
        floatParams.y = preferences.getInt("floating_y", -100);

        adjustWindowSize(true);

        windowManager.addView(floatView, floatParams);
    }

    /**
     * Adds the measuring overlay once; a second call returns early and keeps the existing view.
     */
    private void addOverlayView() {
        if (overlayView != null) {
            return;
        }

        overlayView = new FrameLayout(FloatingWindowPlayer.this);

        int type;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // full-screen, non-touchable window used only to measure the usable screen area
        int windowFlags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                windowFlags,
                PixelFormat.TRANSLUCENT
        );

        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = 0;
        overlayParams.y = 0;
        // Lets the overlay shrink for the soft keyboard, so its measured height reflects the area
        // above it.
        overlayParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        windowManager.addView(overlayView, overlayParams);
    }

    private float downRawX = -10000000;
    private float downX = -10000000;
    private float downY = -10000000;

    /**
     * Shifts the window by the drag delta and clamps it inside the overlay's bounds, then applies
     * the layout. It returns true without moving when the window does not exist yet, otherwise
     * false.
     */
    @Override
    public boolean moveWindow(float first_x, float first_y, float last_x, float last_y) {
        if (floatParams == null) {
            return true;
        }

        AnalyticsReporter.logEvent("dl_video_player_suspended_move");

        // Deltas add to the current position, so a drag from (100,200) to (130,180) moves the
        // window 30 right and 20 up.
        floatParams.x += last_x - first_x;
        floatParams.y += last_y - first_y;

        int[] overlayPosition = new int[2];
        overlayView.getLocationOnScreen(overlayPosition);

        // bottom - top is the overlay height, the usable vertical span measured from the window
        // origin.
        int top = overlayPosition[1];
        int right = overlayPosition[0] + overlayView.getWidth();
        int bottom = overlayPosition[1] + overlayView.getHeight();

        if (floatParams.x < 0) {
            floatParams.x = 0;
        }

        // With an overlay width of 1080 and a window width of 480, x is capped at 600.
        if (floatParams.x + floatView.getWidth() > right) {
            floatParams.x = right - floatView.getWidth();
        }

        if (floatParams.y < 0) {
            floatParams.y = 0;
        }

        if (floatParams.y + floatView.getHeight() > bottom - top ) {
            floatParams.y = bottom - top - floatView.getHeight();
        }

        updateFloatLayout();

        floatView.getLocationOnScreen(overlayPosition);

        return false;
    }

    /**
     * Saves the final position, which addFloatView reads back the next time the window opens.
     */
    @Override
    public void onWindowDragEnd() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("floating_x", floatParams.x);
        editor.putInt("floating_y", floatParams.y);
        editor.apply();
    }

    /**
     * Releases audio focus and the orientation listener on every call, while the rest runs only
     * once because released is checked and set. Views are stopped before the player is released,
     * and windows are removed inside try blocks because they may not be attached.
     */
    @Override
    public void onDestroy() {
        DebugConfig.debug("200819f-FloatingWindowPlayer-onDestroy-01");

        abandonAudioFocus();
        stopOrientationListener();

        if (released) {
            return;
        }

        released = true;

        stopUrlAnalyzeTask();

        // Blocking and clearing the handler before the views go away stops queued callbacks from
        // touching released objects.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.setBlocked(true);
            handler = null;
        }

        if (playerView != null) {
            playerView.stop();
            playerView.reset();

            playerView.recycle();
            playerView = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }

        if (windowManager != null) {
            if (floatView != null) {
                try {
                    windowManager.removeViewImmediate(floatView);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (windowManager != null && overlayParams != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (notificationManager != null) {
                notificationManager.cancel(100);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        BusRegistrar.unregister(this);
    }

    /**
     * Runs on the main thread for every PlayerEvent and pauses this player if it is playing. Type
     * 2 is skipped because playVideo posts it for this service's own video.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayerEvent event) {
        if (event == null) {
            return;
        }

        if (event.getType() == 2) {
            return;
        }

        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Hands playback to the full-screen screen: the current position and player go through
     * FloatingWindowHelper.startRelateViewDetails along with the URLs, ids, covers and flags, then
     * the service stops.
     */
    private void openFullPlayer() {
        long seekToTime = (player != null) ? (player.getCurrentPosition()) : 0;

        SimpleExoPlayer mediaSource = player;
        // Clearing the field first means initPlayer binds a fresh player to the view and onDestroy
        // releases that one, not the player handed on.
        player = null;

        initPlayer();

        if (playerView != null) {
            playerView.setPlayer(player);
        }

        PlayParams playParams = pendingVideoInfo;
        // hopeLandscape, not the landscapeMark field, is what is passed as the landscape flag.
        boolean landscapeMark = hopeLandscape;

        FloatingWindowHelper.startRelateViewDetails(
                FloatingWindowPlayer.this,
                videoUrl,
                audioUrl,
                subtitleUrl,
                seekToTime,
                autoPlay,
                localVideoPlay,
                curVideoId, curCoverUrl,
                nextVideoId, nextCoverUrl,
                landscapeMark,
                playParams,
                mediaSource
        );

        stopSelf(-1);
    }

    /**
     * The first call, when muted is null, only loads the saved flag and applies it. Later calls
     * flip it, log the click and save it: a saved true mutes at start, and one click then saves
     * false and unmutes.
     */
    private void toggleMute() {
        if (muted == null) {
            muted = Boolean.valueOf(preferences.getBoolean("sound_mute", false));
        } else {
            AnalyticsReporter.logEvent("dl_video_player_mute_click");

            muted = Boolean.valueOf(!muted.booleanValue());

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sound_mute", muted.booleanValue());
            editor.apply();
        }

        if (muted.booleanValue()) {
            playerView.muteVolume();
        } else {
            playerView.unmuteVolume();
        }

        controls.setMuted(muted.booleanValue());
    }

    /**
     * Null until the first toggleMute call loads the saved value.
     */
    private Boolean muted = null;

    /**
     * Attached through bindBackButton; a click stops the service, and onDestroy does the cleanup.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopSelf(-1);
        }
    };

    @Override
    public void bindBackButton(ImageView imageView) {
        if (imageView != null) {
            imageView.setOnClickListener(closeClickListener);
        }
    }

    private void closePlayer() {
        stopSelf(-1);
    }

    /**
     * Routes clicks by comparing the clicked view with each control button. Resize switches the
     * size mode, recomputes the window size, applies it, then refreshes the button, in that order
     * so the new size is on screen before the button updates.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == controls.getCloseButton()) {
                closePlayer();
            }
            else if (v == controls.getResizeButton()) {
                // resize
                controls.switchSizeMode();
                adjustWindowSize(false);
                updateFloatLayout();
                controls.updateSizeButton();
            }
            else if (v == controls.getFullScreenButton()) {
                openFullPlayer();
            }
            else if (v == controls.getMuteButton()) {
                toggleMute();
            }
        }
    };

    /**
     * Sets window width by size mode: mode 2 gives 3/4 of screenWidth, mode 3 the full width, and
     * any other mode 4/9. Height is width divided by 5/3, so mode 2 on 1080 gives 810x486. The
     * width is capped by the overlay width once the overlay is wider than 10 px, then the position
     * is clamped.
     */
    private void adjustWindowSize(boolean firstInit) {
        int wWidth = 0;

        if (controls.getSizeMode() == 2) {
            wWidth = (int)(screenWidth * ratio34);
        }
        else if (controls.getSizeMode() == 3) {
            wWidth = (int)screenWidth;
        }
        else {
            wWidth = (int)(screenWidth * ratio49);
        }

        if (wWidth > overlayView.getWidth() && overlayView.getWidth() > 10) {
            wWidth = overlayView.getWidth();
        }

        int wHeight = (int)(wWidth / ratio53);

        int[] overlayPosition = new int[2];
        overlayView.getLocationOnScreen(overlayPosition);

        int left = overlayPosition[0];
        int top = overlayPosition[1];
        int right = left + overlayView.getWidth();
        int bottom = overlayPosition[1] + overlayView.getHeight();

        // overlay not laid out yet: fall back to the screen size
        if (overlayView.getWidth() < 10) {
            top = 0;
            right = screenWidth;
            bottom = screenHeight;
        }

        // Right and bottom edges are pulled in first, so a window that grew past the edge slides
        // back inside.
        if (floatParams.x + wWidth > right) {
            floatParams.x = right - wWidth;
        }

        if (floatParams.y + wHeight > bottom - top ) {
            floatParams.y = bottom - top - wHeight;
        }

        // On first setup negative coordinates are kept here, so the -100 "never saved" x can
        // trigger the default placement below.
        if (!firstInit) {
            if (floatParams.x < 0) {
                floatParams.x = 0;
            }

            if (floatParams.y < 0) {
                floatParams.y = 0;
            }
        }

        floatParams.width = wWidth;
        floatParams.height = wHeight;

        // Only a negative x triggers the default bottom-right placement; a saved x of 0 or more
        // keeps the stored position.
        if (firstInit) {
            if (floatParams.x < 0) {
                floatParams.x = screenWidth - wWidth;
                floatParams.y = screenHeight - wHeight;

                if (floatParams.x < 0) {
                    floatParams.x = 0;
                }

                if (floatParams.y < 0) {
                    floatParams.y = 0;
                }
            }
        }
    }

    /**
     * floatView must already be added to windowManager for this update to apply.
     */
    private void updateFloatLayout() {
        windowManager.updateViewLayout(floatView, floatParams);
    }

    @Override
    public boolean isLocalFile() {
        return localVideoPlay;
    }

    @Override
    public PlayerControls getControls() {
        return controls;
    }

    @Override
    public SeekBar getSeekBar() {
        // This host has no separate seek bar, so callers get null.
        return null;
    }

    @Override
    public boolean isFloatingWindow() {
        return true;
    }

    private void ensurePopupPermission() {
    }

    @Override
    public void runWithPermission(Context context, Runnable runnable, String selected_code) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onClickToFloatingW(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Creates the listener once. Readings within 10 degrees of a right angle snap to it, for
     * example 352 to 0 or 85 to 90, while 45, 80, 10 and 350 are ignored. If the device cannot
     * detect orientation, the listener stays disabled and rotation never opens the full player.
     */
    private void startOrientationListener() {
        if (orientationListener != null) {
            return;
        }

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                DebugConfig.verbose("201202c-FloatingWindowPlayer-dealSensorlistening-Orientation changed to " + orientation);

                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                int orientationRotate = 0;

                // snap to the nearest right angle, ignoring angles in between
                if(orientation>350 || orientation<10) {
                    orientationRotate = 0;
                }
                else if(orientation>80 && orientation<100) {
                    orientationRotate = 90;
                }
                else if(orientation>170 && orientation<190) {
                    orientationRotate = 180;
                }
                else if(orientation>260 && orientation<280) {
                    orientationRotate = 270;
                }
                else {
                    return;
                }

                rotateToOrientation(orientationRotate);

                DebugConfig.debug("201202c-FloatingWindowPlayer-dealSensorlistening-onOrientationChanged:" + orientationRotate);
            }
        };

        if (orientationListener.canDetectOrientation()) {
            DebugConfig.verbose("201202c-FloatingWindowPlayer-dealSensorlistening-Can detect orientation");
            orientationListener.enable();
        } else {
            DebugConfig.verbose("201202c-FloatingWindowPlayer-dealSensorlistening-Cannot detect orientation");
            orientationListener.disable();
        }
    }

    /**
     * Called both after a rotation opens the full player and from onDestroy; on the second call
     * the listener is already null, and the resulting exception is caught.
     */
    private void stopOrientationListener() {
        try {
            orientationListener.disable();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        orientationListener = null;
    }

    /**
     * A portrait reading sets landscapeMark to false. A later landscape reading opens the full
     * player only when the app is in the foreground, stopping the listener first so further
     * readings cannot call openFullPlayer again. landscapeMark is never set to true, so while the
     * app is in the background each landscape reading checks again.
     */
    private void rotateToOrientation(int orientationRotate) {
        if (orientationRotate == 0 || orientationRotate == 180) {
            landscapeMark = false;
            DebugConfig.debug("201202c-FloatingWindowPlayer-dealSensorRotate-portrait-LocalVideoPlayMark:" + localVideoPlay + "-landscape_mark:" + landscapeMark);

        }
        else if (orientationRotate == 90 || orientationRotate == 270) {
            DebugConfig.debug("201202c-FloatingWindowPlayer-dealSensorRotate-landscape-LocalVideoPlayMark:" + localVideoPlay + "-landscape_mark:" + landscapeMark);

            // turning from portrait to landscape opens the full-screen player
            if (landscapeMark != null && landscapeMark == false) {
                if (DensityUtil.isForeground(this, FloatingWindowPlayer.this.getPackageName()) ) {
                    stopOrientationListener();

                    hopeLandscape = true;

                    openFullPlayer();
                }
            }
        }
        else {
            DebugConfig.warn("201202c-FloatingWindowPlayer-dealSensorRotate-error-onOrientationChanged:" + orientationRotate);
        }
    }
}
