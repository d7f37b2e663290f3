/*
 * Runs a full-screen music player that plays a list of audio items through one ExoPlayer held in a
 * static field, so the notification receiver and the static helpers can reach it without an
 * activity reference. onCreate reads the track from the launch intent and fills the list from
 * MusicQueue or from that single track. It then builds the views, and preparePlayer joins every
 * item into one concatenated source and seeks to the item whose title matches.
 * PlaybackEventListener drives the screen from player callbacks: loading toggles the controls,
 * playing starts an 800 ms timer that mirrors the position into the seek bar (and keeps MusicQueue
 * in step while the playlist sheet exists), and errors post message 3 to show the failure layout.
 * playState decides what the play button and resumePlayback do, and onDestroy hands the position
 * to MusicPlayerService before it releases the player and clears the static fields.
 */
package com.calmeto.main.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import kotlin.Unit;

import com.jakewharton.rxbinding3.view.RxView;
import io.reactivex.functions.Consumer;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.spn.music.service.MusicPlayerService;
import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.videoplayer.exo.PlayerControlView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.unit.ActionThrottle;
import com.common.unit.AlphaTouchLottieAnimationView;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;
import com.common.unit.StorageUtils;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.DensityUtil;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.MusicFloatActivity;
import com.calmeto.main.transform.BlurTransformation;
import com.common.unit.ui.NetworkUtil;
import com.calmeto.main.util2.ResourceUtil;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import com.common.unit.FileUtil;
import free.speedvpn.video.downloader.R;
import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.SharedPrefs;
import us.zaltemex.common.cache.ThreadPools;

/**
 * The activity is the listener for its own clicks and for the seek bar, but the repeat, previous
 * and next buttons get throttled RxView streams in initViews instead of this click listener.
 */
public class MusicPlayerActivity extends MusicFloatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{
    private LinearLayout musicBarLayout;
    private ImageView thumbView;
    private FrameLayout thumbLayout;
    private ImageView musicBackground;
    private TextView titleView;
    private FrameLayout playerContainer;
    private ProgressBar loadingProgress;
    private TextView loadingStateText;
    private ImageView last15sButton;
    private ImageView previousButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView next15sButton;
    private ImageView playlistButton;
    private ImageView repeatButton;
    private RelativeLayout playControlsLayout;
    private AlphaTouchLottieAnimationView downloadImage;
    private TextView downloadedHint;

    /**
     * Static so the static helpers and MusicReceiver can put them into analytics segments; action
     * comes from the launch source, fileExtension from the local file name or the title, and
     * onDestroy resets both to empty.
     */
    private static String action = "", fileExtension = "";
    /**
     * 1 while playing, 2 when paused, 3 after a load failure; written by the player listener and
     * by message 3, read by the play button and resumePlayback.
     */
    private int playState;
    private static String url = "";
    private static String host = "";

    /**
     * True only when the player entered buffering after the first play had started;
     * onIsPlayingChanged uses it to show the spinner rather than the play button when playback
     * stops.
     */
    private boolean wasBuffering;

    /**
     * One player shared through a static field, so MusicReceiver and play() work on it without an
     * activity instance; created in preparePlayer, released and nulled in onDestroy.
     */
    private static SimpleExoPlayer player;

    ToastView toastView;
    private LinearLayout loadFailLayout;
    private String title,audioUrl,coverUrl, author;
    /**
     * Start position in milliseconds from the launch intent; used when the player is re-prepared
     * while the seek bar is at 0, and reset by handlePlaybackEnd.
     */
    private long seekTime;
    private NotificationPermissionDialog notificationDialog;
    /**
     * Copied from the player on every timer tick; playNextTrack sends it as the position the track
     * ended at.
     */
    private static long lastPosition;
    /**
     * Starts non-empty so that the first coverless call of updateTitleAndCover still loads the
     * blurred default background; it is then set to empty so later coverless calls skip that load.
     */
    private String lastCoverUrl="NULL";
    private int screenWidth;
    private int screenHeight;
    private RotateAnimation rotateAnimation;

    private boolean isLocal,isDownload;
    private String from;
    /**
     * Lets onLoadingChanged record loadStartTime only for the first load of this screen.
     */
    private boolean firstLoading = true;//标志第一次播放加载
    /**
     * Guards the one-time success and loading-duration reports, and keeps the first buffering out
     * of wasBuffering.
     */
    private boolean firstPlayStart = true;
    private long loadStartTime = 0; // 记录加载开始时间
    private String format = "";
    /**
     * Duration in milliseconds captured when playback starts, sent with the start and failure
     * reports.
     */
    private long seg_times = 0L;

    /**
     * Static so play() can spot a finished track by comparing progress with the bar's max.
     */
    private static SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;

    /**
     * Items in the order the concatenated source is built; preparePlayer sets each item's index to
     * its position here, and the playlist dialog seeks by that index.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<>();
    private PlayListDialog playlistDialog;
    /**
     * Built from the intent extras; it is the only list item when the launch is not from the music
     * list and the shared queue is empty.
     */
    private AudioBean currentAudio = new AudioBean();
    /**
     * Item the download button acts on; replaced whenever a track is picked from the playlist.
     */
    private AudioBean downloadAudio = new AudioBean();
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    private boolean resumeRequested = false;
    private boolean playbackStarted = false;

    /**
     * Item that was current when the download animation started; resetDownloadIcon re-checks the
     * download state only if it still equals downloadAudio.
     */
    private AudioBean pendingDownloadAudio = new AudioBean();
    /**
     * After updateDownloadState it is true when the list had items and none of them was running.
     */
    private boolean hasPendingDownload;

    /**
     * Handler on the main looper; message 3 puts the screen into the failed state, and onDestroy
     * drops every pending message and post on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 3：加载失败，显示失败布局并恢复按钮
            if (msg.what == 3) {
                // Marks failure so the next play press or resumePlayback re-prepares the player
                // instead of toggling it.
                playState = 3;
                loadFailLayout.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.svg_icon_play_arrow);
                playPauseButton.setEnabled(true);
                last15sButton.setEnabled(true);
                next15sButton.setEnabled(true);
                previousButton.setEnabled(true);
                repeatButton.setEnabled(true);
                playlistButton.setEnabled(true);
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised for the whole life of this screen and lowered again in onDestroy.
        MusicNotificationHelper.getInstance().setStartPending(true);
        if (getIntent() != null) {
            seekTime = getIntent().getLongExtra("DATA_MUSIC_PLAY_SEEKTIME", 0);
            title = getIntent().getStringExtra("DATA_MUSIC_PLAY_TITLE");
            author = getIntent().getStringExtra("DATA_MUSIC_PLAY_AUTHOR");
            audioUrl = getIntent().getStringExtra("DATA_MUSIC_PLAY_AUDIOURL");
            coverUrl = getIntent().getStringExtra("DATA_MUSIC_PLAY_COVERURL");
            isLocal = getIntent().getBooleanExtra("DATA_MUSIC_ISLOCAL", false);
            from = getIntent().getStringExtra("DATA_MUSIC_FROM");
            isDownload = getIntent().getBooleanExtra("DATA_MUSIC_IS_DOWNLOAD", false);
            // With no audio URL onCreate stops here, before the layout is set and before any
            // player or focus callback is set up.
            if (audioUrl == null || audioUrl.equals("")) {
                return;
            }
            currentAudio.setTitle(title);
            currentAudio.setState(1);
            currentAudio.setContentUri(Uri.parse(audioUrl));
            audioList.clear();
            // The shared queue is used whenever it has items, whatever the source; otherwise the
            // intent's track plays alone.
            if ("musicList".equals(from) ||  MusicQueue.INSTANCE.getPlayQueue().size() > 0) {
                audioList.addAll(MusicQueue.INSTANCE.getPlayQueue());
            }else {
                audioList.add(currentAudio);
            }
            // url is static and goes into every analytics segment sent by this class.
            url = audioUrl;
        }
        if (isLocal) {
            try {
                // Takes the text after the last dot, e.g. /music/a.b.mp3 gives mp3; a path with no
                // dot yields the whole path.
                format = audioUrl.split("\\.")[audioUrl.split("\\.").length - 1];
                fileExtension = format;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only these three sources set action; any other source leaves the static value as it was.
        if (from != null && !from.isEmpty()) {
            AnalyticsReporter.logEventWithParam("dl_music_player_enter", "from", from);
            if ("videoPlayer".equals(from)) {
                action = "video";
            } else if ("music_channel".equals(from)) {
                action = "online";
            } else if ("musicList".equals(from)) {
                action = "file";
            }
        }

        setContentView(R.layout.activity_music_player);
        setTransparentStatusBar();

        musicBarLayout= findViewById(R.id.music_bar_layout);
        //设置顶部栏距离顶部的距离（状态栏高度）
        RelativeLayout.LayoutParams menuLayoutParams = (RelativeLayout.LayoutParams) musicBarLayout.getLayoutParams();
        // The content is drawn under the transparent status bar, so the top bar is pushed down by
        // the status bar height.
        menuLayoutParams.setMargins(0, DensityUtil.getStatusBarHeight(DvbApplication.getInstance()), 0, 0);
        musicBarLayout.setLayoutParams(menuLayoutParams);

        screenHeight = DensityUtil.getScreenHeight(this);
        screenWidth = DensityUtil.getScreenWidth(this);
        initViews();

        updateTitleAndCover();
        startPlayback();

        initPlaylist();

        // With no network the failure layout is shown at once, after preparePlayer has already
        // run.
        if(!NetworkUtil.isNetworkAvailable(MusicPlayerActivity.this)) {
            ToastManager.INSTANCE.showMessage(ResourceUtil.getString(R.string.loading_failed),
                    R.drawable.icon_perm_scan_wifi);
            handler.sendEmptyMessage(3);
        }
        if (format != null && !format.isEmpty()) {
            AnalyticsReporter.logEventWithParam("dl_music_player_format", "format", format);
        }
        AnalyticsFacade.setUserId("sd_musicPlayer_all_show");
        // Focus stays marked as requested while this screen lives; the focus manager calls
        // playOrStop to toggle playback, and onDestroy clears the flag.
        AudioFocusManager.getInstance().setFocusRequested(true);
        AudioFocusManager.getInstance().setPlayOrStopCallback(this::playOrStop);
    }

    /**
     * From API 23 on, lets the layout run under a fully transparent status bar; on older versions
     * the window keeps its default bars.
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // 将状态栏设置为透明，内容延伸到状态栏下方
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT); // 将状态栏颜色设置为透明
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
    /**
     * initPlaylist builds the dialog again if onStop released it.
     */
    private void showPlaylist() {
        initPlaylist();
        playlistDialog.show();
    }

    /**
     * Builds the dialog once per release cycle, over the same audioList the player source was
     * built from.
     */
    private void initPlaylist() {
        if (playlistDialog == null) {
            playlistDialog = new PlayListDialog(this, audioList);
            playlistDialog.setPlayStateListener(new PlayListDialog.OnMusicSelectedListener() {
                @Override
                public void onMusicSelected(int position, AudioBean audioBean) {
                    // getIndex() is the window index preparePlayer assigned, so the player jumps
                    // to the start of that item's window.
                    if (player != null) {
                        player.seekTo(audioBean.getIndex(), 0);
                    }
                }
            });
            playlistDialog.setMusicChangeListener(new PlayListDialog.OnMusicSelectedListener() {
                @Override
                public void onMusicSelected(int position, AudioBean audioBean) {
                    // Picking another track updates the title, cover, download target and
                    // analytics url, refreshes the download indicator, and passes the whole list
                    // with the chosen position to MusicPlayerService.
                    title =  audioBean.getTitle();
                    coverUrl = audioBean.getCover();
                    downloadAudio = audioBean;
                    url = audioBean.getFileAbsName();
                    updateTitleAndCover();
                    checkDownloaded(audioBean);
                    MusicPlayerService.play(getApplicationContext(), audioList, position, action);
                }
            });

            // Runs only when a new dialog is built.
            MusicQueue.INSTANCE.reloadCurrent(false);
        }
    }

    /**
     * Called from onStop; while the dialog is null the progress timer no longer syncs MusicQueue
     * with the player.
     */
    private void releasePlaylist() {
        if (playlistDialog != null) {
            playlistDialog.dismissDialog();
            playlistDialog = null;
        }
    }

    /**
     * Static so MusicReceiver can call it; sends the end report with the last position the timer
     * saw, then asks MusicQueue for the next track, passing true when repeat is OFF, the mode
     * shown with the shuffle icon.
     */
    private static void playNextTrack() {
        if (player != null) {
            // 上报音频结束事件
            AnalyticsFacade.registerListener("sd_musicPlayer_play_end",
                    new ReportPayload.ReportEvent.Segment(action, null, null,
                            fileExtension,url,host, lastPosition));

                MusicQueue.INSTANCE.playNext(player.getRepeatMode() == Player.REPEAT_MODE_OFF);
        }
    }
@Override
 protected void onStop(){
        super.onStop();
        releasePlaylist();
 }


    /**
     * Static so MusicReceiver can call it; it works only through MusicQueue and does not touch the
     * player.
     */
    private static void playPreviousTrack(){
        MusicQueue.INSTANCE.playPrevious();
    }
    /**
     * Cycles ALL to ONE to OFF and back to ALL, then stores the mode under the key preparePlayer
     * reads when it builds a new player.
     */
    private void toggleRepeatMode() {
        if (player != null) {
            if (player.getRepeatMode() == Player.REPEAT_MODE_ALL) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else if (player.getRepeatMode() == Player.REPEAT_MODE_ONE) {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            } else if (player.getRepeatMode() == Player.REPEAT_MODE_OFF) {
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            Prefs.putInt("music_player_repeat_model", player.getRepeatMode()); // 保存播放模式
            updateRepeatIcon(); // 更新模式图标
        }
    }

    /**
     * Expects a non-null player; both callers reach it only after the player exists.
     */
    private void updateRepeatIcon() {
        if (player.getRepeatMode() == Player.REPEAT_MODE_ALL) {
            repeatButton.setImageResource(R.drawable.playmode_repeat_white);
        } else if (player.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            repeatButton.setImageResource(R.drawable.playmodel_repeat_one_white);
        } else if (player.getRepeatMode() == Player.REPEAT_MODE_OFF) {
            repeatButton.setImageResource(R.drawable.playmode_shuffle_white);
        }
    }

    /**
     * Shows the mode that toggleRepeatMode has just set, with the same three icons as the button.
     */
    private void showRepeatToast() {
        if (player == null) {
            return;
        }
        if (player.getRepeatMode() == Player.REPEAT_MODE_ALL) {
            ToastManager.INSTANCE.showResId(R.string.player_repeat_all,R.drawable.playmode_repeat);
        } else if (player.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            ToastManager.INSTANCE.showResId(R.string.player_repeat_one,R.drawable.playmodel_repeat_one);
        } else if (player.getRepeatMode() == Player.REPEAT_MODE_OFF) {
            ToastManager.INSTANCE.showResId(R.string.player_repeat_shuffle,R.drawable.playmode_shuffle);
        }
    }
    /**
     * Prepares the player at seekTime, then builds the notification, or, if notifications are
     * blocked and the stored flag allows asking (true when unset), shows the permission dialog.
     */
    private void startPlayback() {
        if (audioUrl == null || audioUrl.isEmpty()) {
            handler.sendEmptyMessage(3);
            return;
        }
        preparePlayer((int)seekTime);
        if (!MusicNotificationHelper.getInstance().canShowNotifications()) {
            if ((boolean) SharedPrefs.getDownData(this, "KEY_ASKFOR_NOTIFICATION_NEW", true)) {
                showNotificationDialog();
            }
        } else {
            MusicNotificationHelper.getInstance().buildNotification(this, coverUrl, title, author);
        }

    }
    /**
     * Wires views and listeners and sizes the thumb and controls from the screen size measured in
     * onCreate.
     */
    private void initViews() {

        musicBackground = findViewById(R.id.music_bg);
        titleView = findViewById(R.id.music_title);
        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setOnClickListener(this);
        thumbView = findViewById(R.id.music_thumb);
        Glide.with(this)
                .load(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.default_cover))
                .into(thumbView);

        playerContainer = findViewById(R.id.container_player);
        loadingProgress = findViewById(R.id.progress_loading);

        last15sButton = findViewById(R.id.last_15s);
        last15sButton.setOnClickListener(this);
        // Transport buttons stay disabled until the player reports that loading finished or that
        // playback started.
        last15sButton.setEnabled(false);
        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setEnabled(false);
        next15sButton = findViewById(R.id.next_15s);
        next15sButton.setOnClickListener(this);
        next15sButton.setEnabled(false);
        repeatButton = findViewById(R.id.bt_repeat_model);
        // throttleFirst lets one tap through per 800 ms window and drops the rest, so fast taps do
        // not skip through several modes.
        RxView.clicks(repeatButton)
                .throttleFirst(800, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        toggleRepeatMode();
                        showRepeatToast();
                    }
                });
        repeatButton.setEnabled(false);
        playlistButton = findViewById(R.id.bt_playlist);
        playlistButton.setOnClickListener(this);
        previousButton = findViewById(R.id.bt_play_previous);
        RxView.clicks(previousButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // After the queue moves, resumePlayback restarts a paused or failed
                        // player; while playing it does nothing.
                        playPreviousTrack();
                        resumePlayback();
                    }
                });
        previousButton.setEnabled(false);
        nextButton = findViewById(R.id.bt_play_next);
        RxView.clicks(nextButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        playNextTrack();
                        resumePlayback();
                    }
                });
        nextButton.setEnabled(false);

        playControlsLayout = findViewById(R.id.container_play_controls);

        layoutControls();

        thumbLayout = findViewById(R.id.music_thumb_layout);

        RelativeLayout.LayoutParams thumbLayoutNewLayoutParams = (RelativeLayout.LayoutParams) thumbLayout.getLayoutParams();
        // On a 1080 by 2220 screen the thumb frame sits 2220*122/740 = 366 px from the top and is
        // 1080*288/360 = 864 px square; integer division drops any fraction.
        thumbLayoutNewLayoutParams.topMargin = screenHeight * 122 / 740;
        thumbLayoutNewLayoutParams.width = screenWidth * 288 / 360;
        thumbLayoutNewLayoutParams.height = thumbLayoutNewLayoutParams.width;
        thumbLayout.setLayoutParams(thumbLayoutNewLayoutParams);


        toastView = findViewById(R.id.toastview_loading_state_tv);
        // ToastManager writes into this view until onDestroy clears it.
        ToastManager.INSTANCE.setToastView(toastView);
        loadingStateText = findViewById(R.id.loading_state_tv);
        loadFailLayout = findViewById(R.id.load_fail_layout);

        seekBar = findViewById(R.id.progress);
        seekBar.setOnSeekBarChangeListener(this);
        currentTimeText = findViewById(R.id.current_time);
        totalTimeText = findViewById(R.id.total_time);
        downloadImage = findViewById(R.id.download_image);
        downloadedHint = findViewById(R.id.downloaded_hint);
        downloadImage.setOnClickListener(this::downloadCurrentAudio);
        // Download progress is observed only for screens opened with the download flag.
        observeDownloads();
    }
    /**
     * Taps are ignored while the item is already downloading; otherwise PermissionHelper is asked
     * for permission, and on grant, if ActionThrottle is ready, a download starts through
     * DownloadFileFacade.
     */
    private void downloadCurrentAudio(View view) {
        if (downloadAudio.downing) {
            return;
        }
        PermissionHelper.getInstance().requestPermission(view.getContext(), new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (!ActionThrottle.getInstance().isReady()) {
                    return;
                }
                HashMap<String, String> maps = new HashMap<>();
                maps.put("sourcepage", "detail_pagel");
                AnalyticsReporter.logEventWithParams("music_cilck_download", maps);
                // Set before the download starts so a second tap is dropped by the check above.
                downloadAudio.downing = true;
                // Without a stored URL the content URI is used as the download URL.
                if (downloadAudio.url == null) {
                    downloadAudio.url = downloadAudio.getContentUri().toString();
                }
                String ext = FileUtil.getExtension(downloadAudio.url);
                // An mp4 URL is saved with an m4a file name, while the MIME type below still uses
                // the URL's own extension, giving audio/mp4.
                if ("mp4".equals(ext)) {
                    ext = "m4a";
                }
                String fileName = String.format("%s.%s", downloadAudio.getTitle(), ext);
                // When the item has no cover the string 1 is sent as the cover.
                String cover = !TextUtils.isEmpty(downloadAudio.getCover()) ? downloadAudio.getCover() : "1";
                DownloadParam downloadParam = new DownloadParam()
                        .setUrl(downloadAudio.url)
                        .setCover(cover)
                        .setFileName(fileName)
                        .setTrace(true)
                        .setSource("music_downall")
                        .setMimeType("audio/" + FileUtil.getExtension(downloadAudio.url));
                downloadParam.setReferer(downloadAudio.url);
                String duration = String.valueOf(downloadAudio.getDuration());
                if (!TextUtils.isEmpty(duration)) {
                    downloadParam.setDurationStr(duration);
                }
                DownloadFileFacade.Companion.getInstance().startDownload(downloadParam, 0);
            }

            @Override
            public void onDenied() {
            }
        }, "download files");
    }

    private void observeDownloads() {
        if (isDownload) {
            // Tied to this activity's lifecycle; onDestroy also removes the observer.
            DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().observe(this, this::updateDownloadState);
        }
    }

    /**
     * Only the first running item matters: it clears the flag, starts the animation if idle and
     * ends the loop. With statuses done then running the flag goes true then false and the
     * animation keeps playing; with only finished items it stays true and the animation stops. An
     * empty list leaves the flag as it was but stops the animation through the size check.
     */
    private void updateDownloadState(List<DownloadItemData> list) {
        for (DownloadItemData download : list) {
            if (download.getStatus().getId() != DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()) {
                hasPendingDownload = true;
            } else {
                hasPendingDownload = false;
                if (!downloadImage.isAnimating()) {
                    startDownloadAnimation(downloadImage);
                }
                break;
            }
        }
        if (hasPendingDownload || (list != null && list.size() == 0)) {
            stopDownloadAnimation(downloadImage);
        }
    }

    private void updateTitleAndCover() {
        if (title != null && !title.isEmpty()) {
            // Html.fromHtml turns markup in the title into styled text.
            titleView.setText(Html.fromHtml(title == null ? "" : title));
            // The text after the last dot, e.g. Song.mp3 gives mp3; a title with no dot gives the
            // whole title.
            fileExtension = title.split("\\.")[title == null ? 0 : title.split("\\.").length - 1];
        }
        if (coverUrl != null && !coverUrl.isEmpty()) {
            lastCoverUrl = coverUrl;
            SimpleTarget<Drawable> blurTarget = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // Only bitmap-backed drawables are blurred, and the work runs on ThreadPools
                    // off the main thread.
                    if (resource instanceof BitmapDrawable) {
                        ThreadPools.execute(() ->applyBlur(resource));
                    }
                }
                private void applyBlur(Drawable drawable){
                    Bitmap bitmap =  ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        // Six passes of fastBlur at radius 20 deepen the blur, and the result is
                        // posted back to the view's thread because views may only be changed
                        // there.
                        for (int i = 0; i < 6; ++i) {
                            if (bitmap != null) {
                                bitmap = MusicUtils.fastBlur(bitmap, 20);
                            }
                        }
                            if (musicBackground != null) {
                                Bitmap finalBitmap = bitmap;
                                musicBackground.post(() -> setBlurredBitmap(finalBitmap));
                            }
                    }
                }
                private void setBlurredBitmap(Bitmap bitmap) {
                    musicBackground.setImageBitmap(bitmap);
                }

                @Override
                public void onStart() {
                    super.onStart();
                }
            };
            // The blur load uses the application context, the thumb load this activity's
            // lifecycle.
            Glide.with(DvbApplication.getContext()).load(coverUrl).into(blurTarget);
            Glide.with(this).load(coverUrl).into(thumbView);
        } else {
            // Empty means the default background is already showing, so nothing is reloaded.
            if (TextUtils.isEmpty(lastCoverUrl)) {
                return;
            }
            lastCoverUrl = "";
            Glide.with(this)
                    .load(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.default_cover))
                    .transform(new BlurTransformation(this, 25))
                    .into(musicBackground);
        }
        // Refreshes the total time when a player already exists, as after a track is picked from
        // the list.
        if (player != null) {
            totalTimeText.setText(MusicUtils.formatDuration((int) player.getDuration()));
        }
    }

    /**
     * Each control is (screenWidth - 114 dp) / 3 square; e.g. if dp2px returns 342 on a 1080 px
     * wide screen, every control is 738 / 3 = 246 px.
     */
    private void layoutControls() {
        int playControllTopMargin = DensityUtil.dp2px(DvbApplication.getContext(),114);
        last15sButton.getLayoutParams().width = (screenWidth - playControllTopMargin)/3;
        last15sButton.getLayoutParams().height = (screenWidth - playControllTopMargin)/3;
        next15sButton.getLayoutParams().width = (screenWidth - playControllTopMargin)/3;
        next15sButton.getLayoutParams().height = (screenWidth - playControllTopMargin)/3;
        playPauseButton.getLayoutParams().width = (screenWidth - playControllTopMargin)/3;
        playPauseButton.getLayoutParams().height = (screenWidth - playControllTopMargin)/3;
        playerContainer.getLayoutParams().width = (screenWidth - playControllTopMargin)/3;
        playerContainer.getLayoutParams().height = (screenWidth - playControllTopMargin)/3;
        playControlsLayout.getLayoutParams().height = (screenWidth - playControllTopMargin)/3;
    }

    /**
     * Inner class, so every callback writes straight into this activity's views; preparePlayer
     * attaches one only when it creates the player.
     */
    private final class PlaybackEventListener implements PlayerControlView.VisibilityListener, Player.EventListener, TextOutput,
            com.google.android.exoplayer2.video.VideoListener {

        @Override
        public void onVisibilityChange(int visibility) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Start time is taken on the first load only; onIsPlayingChanged turns it into the
            // loading-duration report.
            if (isLoading) {
                if(firstLoading){
                    firstLoading = false;
                    loadStartTime = System.currentTimeMillis();
                }
                // 加载
                loadingStateText.setText(ResourceUtil.getString(R.string.now_loading));
                loadingStateText.setVisibility(View.VISIBLE);
                playPauseButton.setEnabled(false);
                last15sButton.setEnabled(false);
                next15sButton.setEnabled(false);
                nextButton.setEnabled(false);
                previousButton.setEnabled(false);
                repeatButton.setEnabled(false);
                playlistButton.setEnabled(false);
            } else {
                // 不在加载
                loadingStateText.setVisibility(View.INVISIBLE);
                loadingProgress.setVisibility(View.GONE);
                playPauseButton.setEnabled(true);
                last15sButton.setEnabled(true);
                next15sButton.setEnabled(true);
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);
                repeatButton.setEnabled(true);
                playlistButton.setEnabled(true);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean playWhenReady) {
            // The flag is the player's is-playing state, not its play-when-ready flag.
            if (playWhenReady) {
                if(firstPlayStart){
                    firstPlayStart = false;
                    AnalyticsReporter.logEvent("dl_music_player_play_suc");
                    // Whole seconds by integer division, e.g. 2500 ms of loading is reported as 2.
                    long loadingDuration = (System.currentTimeMillis() - loadStartTime)/1000;
                    AnalyticsReporter.logEventWithParam("dl_music_player_loading_duration", "duration", ""+loadingDuration);
                }

                // A new Timer is created each time playback starts; the else branch cancels it
                // when playback stops.
                startProgressTimer();
                startThumbRotation();
                loadingProgress.setVisibility(View.GONE);
                loadingStateText.setVisibility(View.INVISIBLE);
                loadFailLayout.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.svg_icon_pause);
                totalTimeText.setText(MusicUtils.formatDuration((int) player.getDuration()));
                seg_times = player.getDuration();

                // The bar's range is the duration in milliseconds, so its progress can be set
                // straight from the player position.
                seekBar.setMax((int) player.getDuration());
                playPauseButton.setEnabled(true);
                last15sButton.setEnabled(true);
                last15sButton.setAlpha(1.0f);
                next15sButton.setEnabled(true);
                next15sButton.setAlpha(1.0f);
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);
                repeatButton.setEnabled(true);
                playlistButton.setEnabled(true);

                //上报开始播放事件
                AnalyticsFacade.registerListener("sd_musicPlayer_play_start",
                        new ReportPayload.ReportEvent.Segment(action, null, null,
                                fileExtension,url,host,seg_times));
                MusicNotificationHelper.getInstance().updatePlayState(1, coverUrl);
                playState = 1;
            } else {
                stopProgressTimer();
                stopThumbRotation();
                // Playback stopped because of buffering after the first play, so the spinner is
                // shown in place of the button.
                if (playState == 1 && wasBuffering) { // 从播放中进入暂停状态，且处于buffering状态
                    loadingProgress.setVisibility(View.VISIBLE);
                    playPauseButton.setVisibility(View.GONE);
                } else {
                    loadingProgress.setVisibility(View.GONE);
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                playPauseButton.setImageResource(R.drawable.svg_icon_play_arrow);
                playPauseButton.setEnabled(true);
                last15sButton.setEnabled(true);
                next15sButton.setEnabled(true);
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);
                repeatButton.setEnabled(true);
                playlistButton.setEnabled(true);
                MusicNotificationHelper.getInstance().updatePlayState(2, coverUrl);
                playState = 2;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // The queue follows the player to each track it moves to, by itself or by a seek, so
            // next, previous and the notification's buttons step from the track that plays (the
            // progress timer caught up only every 800 ms, and only while the playlist sheet existed).
            if (player != null) {
                MusicQueue.INSTANCE.playAt(player.getCurrentWindowIndex(), false);
            }
        }

        @Override
        public void onRenderedFirstFrame() {

        }

        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Cleared on every state change and set again only for buffering after the first play
            // has started.
            wasBuffering = false;
            if (playbackState == Player.STATE_ENDED) {
                // A full bar marks the track as finished, so the next play() call first seeks back
                // to 0.
                seekBar.setProgress(seekBar.getMax());
            }else if(!firstPlayStart && playbackState == Player.STATE_BUFFERING) { // 首次播放不算, 非首次的buffering才算
                wasBuffering = true;
            }
        }

        @Override
        public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
            // Source errors on local files get a format or file-not-found message and move on
            // through handlePlaybackEnd; on online tracks they are reported with reason internet.
            if (error.type == com.google.android.exoplayer2.ExoPlaybackException.TYPE_SOURCE) {
                if (isLocal) {
                    String errorPlayInfo = error.getCause().getMessage();
                    if (errorPlayInfo != null && errorPlayInfo.contains("java.io.FileNotFoundException")) {
                        ToastManager.INSTANCE.showMessage(getString(R.string.music_load_fail_message5), R.drawable.icon_report_problem);
                    } else {
                        ToastManager.INSTANCE.showResId(R.string.music_load_fail_message2, R.drawable.icon_report_problem);
                    }
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("reason", "format");
                    if (format != null && !format.isEmpty()) {
                        maps.put("format", format);
                    }
                    AnalyticsReporter.logEventWithParams("dl_music_player_play_fail", maps);
                    AnalyticsFacade.registerListener("sd_musicPlayer_play_fail",
                            new ReportPayload.ReportEvent.Segment(action, null, String.valueOf(error.type),
                                    fileExtension,url,host,seg_times));
                    // Trace: handlePlaybackEnd may post resumeAfterDelay for 1000 ms later,
                    // message 3 below shows the failure layout at once, and when the delay ends
                    // resumePlayback sees that layout, sets state 3 and prepares the player again
                    // from progress 0.
                    handlePlaybackEnd();
                } else {
                    ToastManager.INSTANCE.showResId(R.string.music_load_fail_message1, R.drawable.icon_report_problem);
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("reason", "internet");
                    if (format != null && !format.isEmpty()) {
                        maps.put("format", format);
                    }
                    AnalyticsReporter.logEventWithParams("dl_music_player_play_fail", maps);
                    AnalyticsFacade.registerListener("sd_musicPlayer_play_fail",
                            new ReportPayload.ReportEvent.Segment(action, null, String.valueOf(error.type),
                                    fileExtension,url,host,seg_times));
                }
            } else if (error.type == 4) {
                // Type 4 is reported with reason storage.
                ToastManager.INSTANCE.showResId(R.string.music_load_fail_message3, R.drawable.icon_report_problem);
                HashMap<String, String> maps = new HashMap<>();
                maps.put("reason", "storage");
                if (format != null && !format.isEmpty()) {
                    maps.put("format", format);
                }
                AnalyticsReporter.logEventWithParams("dl_music_player_play_fail", maps);
                AnalyticsFacade.registerListener("sd_musicPlayer_play_fail",
                        new ReportPayload.ReportEvent.Segment(action, null, String.valueOf(error.type),
                                fileExtension,url,host,seg_times));
            } else {
                ToastManager.INSTANCE.showResId(R.string.music_load_fail_message4, R.drawable.icon_report_problem);
                HashMap<String, String> maps = new HashMap<>();
                maps.put("reason", "other");
                if (format != null && !format.isEmpty()) {
                    maps.put("format", format);
                }
                AnalyticsReporter.logEventWithParams("dl_music_player_play_fail", maps);
                AnalyticsFacade.registerListener("sd_musicPlayer_play_fail",
                        new ReportPayload.ReportEvent.Segment(action, null, String.valueOf(error.type),
                                fileExtension,url,host,seg_times));
            }
            // Every error branch ends in the failed state, here and in the notification.
            handler.sendEmptyMessage(3);
            MusicNotificationHelper.getInstance().updatePlayState(3, coverUrl);
        }
    }


    /**
     * A visible failure layout forces state 3. State 2 resumes through play(), state 3 shows the
     * spinner and re-prepares at the seek bar position, or at seekTime when the bar is at 0, and
     * state 1 leaves the player alone.
     */
    private  void resumePlayback() {
        MusicQueue.INSTANCE.isCurrentPlayed();
        if (loadFailLayout.getVisibility() == View.VISIBLE) {
            playState = 3;
        }

        if (playState == 2) {
                play();

        } else if (playState == 3) {
            loadingStateText.setText(ResourceUtil.getString(R.string.now_loading));
            loadFailLayout.setVisibility(View.INVISIBLE);
            playPauseButton.setVisibility(View.INVISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);

            if (seekBar.getProgress() != 0)
                preparePlayer(seekBar.getProgress());
            else
                preparePlayer((int)seekTime);

        }

    }
    /**
     * One animation, created on first use and then reused: a linear, endless turn of 360 degrees
     * about the thumb's centre every 6967 ms.
     */
    private void startThumbRotation() {
        if (rotateAnimation == null) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, (float) 0.5,
                    Animation.RELATIVE_TO_SELF, (float) 0.5);
            this.rotateAnimation = rotateAnimation;
            rotateAnimation.setInterpolator(new LinearInterpolator()); // 匀速
            rotateAnimation.setDuration((long) 6967); // 动画持续时间（毫秒）
            rotateAnimation.setRepeatCount(Animation.INFINITE); // 重复次数
            rotateAnimation.setRepeatMode(Animation.RESTART); // 重复模式
        }

        thumbView.startAnimation(rotateAnimation);
    }

    private void stopThumbRotation() {
        if (rotateAnimation != null) {
            // clearAnimation drops the rotation, so the next start begins again from 0 degrees.
            thumbView.clearAnimation();
        }
    }
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.iv_back) {
            finish();
        }else if (v.getId() == R.id.last_15s) {
            // 快退
            seekBackward();
        } else if (v.getId() == R.id.next_15s) {
            // 快进
            seekForward();
        } else if (v.getId() == R.id.btn_play_pause) {
            if (loadFailLayout.getVisibility() == View.VISIBLE) {
                playState = 3;
            }
            // play() toggles by player.isPlaying(), so state 2 resumes and state 1 pauses; only
            // the pause is reported.
            if (playState == 2) {
                // 当前处于暂停状态，开始播放
                play();
            } else if (playState == 1) {
                // 当前处于播放状态，暂停播放
                HashMap<String, String> maps = new HashMap<>();
                maps.put("type", "detail");
                AnalyticsReporter.logEventWithParams("music_stop_play", maps);
                play();
            } else if (playState == 3) {
                // 当前处于错误状态，显示加载状态视图
                loadingStateText.setText(ResourceUtil.getString(R.string.now_loading));
                loadFailLayout.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                loadingProgress.setVisibility(View.VISIBLE);

                // Retries from the seek bar position when there is one, else from the launch
                // position.
                if (seekBar.getProgress() != 0)
                    preparePlayer(seekBar.getProgress());
                else
                    preparePlayer((int)seekTime);

            }
        }else if (v.getId() == R.id.bt_repeat_model) {
            toggleRepeatMode();
            showRepeatToast();
        } else if (v.getId() == R.id.bt_playlist) {
            showPlaylist();
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar){

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar){
        currentTimeText.setText(MusicUtils.formatDuration(seekBar.getProgress()));
        seekTo(seekBar.getProgress());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MusicNotificationHelper.getInstance().setStartPending(false);
        MusicPlayerService.seekTo(getApplicationContext(), player == null ? 0 :player.getCurrentPosition(), player != null && player.isPlaying());
        if (player != null) {
            player.release();
            player = null;
            action = "";
            fileExtension = "";
            url = "";
            host = "";
            lastPosition = 0;
        }
        MusicNotificationHelper.getInstance().cancelNotification();
        stopProgressTimer();
        if (handler != null) {
            // Drops the pending failure message and any delayed resumeAfterDelay so they cannot
            // run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        AudioFocusManager.getInstance().setFocusRequested(false);
        currentTimeText = null;
        ToastManager.INSTANCE.clearToastView();
        if (isDownload) {
            DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().removeObservers(this);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP){
                finish();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }



    private void seekTo(int progress) {
        if (player != null){
            player.seekTo(progress);
        }
    }

    /**
     * Clamps at 0, e.g. at 9000 ms it seeks to max(-6000, 0) = 0; the bar and time label are then
     * set from the player position.
     */
    private void seekBackward() {
        if (player != null) {
            player.seekTo(Math.max(player.getCurrentPosition() - 15000, 0));
            seekBar.setProgress((int) player.getCurrentPosition());
            currentTimeText.setText(MusicUtils.formatDuration((int) player.getCurrentPosition()));
        }
        AnalyticsReporter.logEventWithParam("dl_music_player_15s", "type", "backward");
    }

    /**
     * Clamps at the duration, e.g. at 170000 of 180000 ms it seeks to min(185000, 180000) =
     * 180000.
     */
    private void seekForward() {
        if (player != null) {
            player.seekTo(Math.min(player.getCurrentPosition() + 15000, player.getDuration()));
            seekBar.setProgress((int) player.getCurrentPosition());
            currentTimeText.setText(MusicUtils.formatDuration((int) player.getCurrentPosition()));
        }
        AnalyticsReporter.logEventWithParam("dl_music_player_15s", "type", "forward");
    }

    /**
     * Static so MusicReceiver can call it. A bar sitting at its max means the track ended, so it
     * first seeks to 0; then it flips play-when-ready and asks for audio focus again when
     * starting.
     */
    private static void play() {
        if (player != null && seekBar != null && seekBar.getProgress() == seekBar.getMax()) player.seekTo(0);
        if (player != null) {
            if (player.isPlaying()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
                AudioFocusManager.getInstance().setFocusRequested(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Called by AudioFocusManager; toggles only while the static seek bar is set.
     */
    public void playOrStop() {
        if (seekBar != null) play();
    }


    /**
     * The Timer thread only posts onTick to the main handler every 800 ms, so all view and player
     * calls run on the main thread.
     */
    private void startProgressTimer() {
        progressTimer = new Timer("music_player");
        progressTimerTask = new TimerTask() {
            // Counts down the ticks that still refresh the total time and title.
            volatile int n = 5;
            @Override
            public void run() {
                handler.post(this::onTick);
            }
            private void onTick() {
                if (player == null || isFinishing() || totalTimeText == null) {
                    return;
                }
                // n starts at 5, so the ticks at 0, 800, 1600, 2400 and 3200 ms refresh the
                // duration and the queue's title; after that only the position is updated until n
                // is set back to 5.
                if (n-- > 0) {
                    if (totalTimeText != null) {
                        totalTimeText.setText(MusicUtils.formatDuration((int) player.getDuration()));
                        if (MusicQueue.INSTANCE.currentAudio != null) {
                            titleView.setText(Html.fromHtml(MusicQueue.INSTANCE.currentAudio.getTitle() == null ? "" : MusicQueue.INSTANCE.currentAudio.getTitle()));
                        }
                    }
                }
                seekBar.setProgress((int) player.getCurrentPosition());
                currentTimeText.setText(MusicUtils.formatDuration((int) player.getCurrentPosition()));
                // Saved for playNextTrack, which reports it when the user skips.
                lastPosition = player.getCurrentPosition();
                // The end event is sent once the getCurrentPosition() value comes within 1000 ms of the duration.
                // For example, with a duration of 180000 it is sent from 179000 on.
                if (player.getCurrentPosition() + 1000 >= player.getDuration()) {
                    // 上报音频结束事件
                    AnalyticsFacade.registerListener("sd_musicPlayer_play_end",
                            new ReportPayload.ReportEvent.Segment(action, null, null,
                                    fileExtension,url,host, player.getDuration()));
                }
                if (playlistDialog != null) {
                    // On the last track in repeat mode 0, within 1000 ms of the end, the queue is
                    // asked for the next track. In every other case the queue is synced to the
                    // player's getCurrentWindowIndex() value.
                    if(MusicQueue.INSTANCE.isLastTrack() && player.getRepeatMode() == Player.REPEAT_MODE_OFF && player.getCurrentPosition() + 1000 >= player.getDuration()){
                        // Always true here, since the enclosing condition already requires
                        // REPEAT_MODE_OFF.
                        boolean isShuffle = player.getRepeatMode() == Player.REPEAT_MODE_OFF;
                        if(MusicQueue.INSTANCE.playNext(isShuffle)) {
                            // A queue change restarts the five refreshes so the new track's title
                            // and duration are shown.
                            n = 5;
                        }
                    } else if (player != null && MusicQueue.INSTANCE.playAt(player.getCurrentWindowIndex(), false)) {
                        n = 5;
                    }
                }
            }
        };
        // First tick right away, then one every 800 ms until stopProgressTimer cancels it.
        progressTimer.schedule(progressTimerTask, 0, 800);
    }

    /**
     * Cancels the task and the timer thread and nulls both, so the next start builds new ones.
     */
    private void stopProgressTimer() {
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * HTTP source factory whose user agent is built from the given package string.
     */
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(BaseApplication.getContext(), Util.getUserAgent(BaseApplication.getContext(), "free.speedvpn.video.downloader"));

    /**
     * Constant-bitrate seeking lets ExoPlayer seek in files that carry no seek table by assuming a
     * constant bitrate.
     */
    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
    /**
     * One source per activity, cleared and refilled on every prepare.
     */
    ConcatenatingMediaSource concatenatingSource = new ConcatenatingMediaSource();
    /**
     * Creates the static player once, rebuilds the concatenated source from audioList, starts at
     * the window whose title matches the current title, then seeks to progress[0] ms when given.
     */
    private void preparePlayer(int...progress) {

        if (player == null) {
            player = new SimpleExoPlayer.Builder(BaseApplication.getContext()).build();
            // Restores the saved repeat mode, ALL when none is stored; the icon is updated only
            // after the mode is set.
            int repeatMode = Prefs.getInt("music_player_repeat_model", Player.REPEAT_MODE_ALL);
            player.setRepeatMode(repeatMode); // 初始化播放模式
            updateRepeatIcon(); // 更新模式图标
            player.setPlayWhenReady(true);
            // Added only when the player is created, so a player has exactly one listener.
            player.addListener(new MusicPlayerActivity.PlaybackEventListener());
        }

        if (audioUrl != null && !audioUrl.isEmpty()) {
            concatenatingSource.clear();
            int progressIndex = 0;
            int index = 0;
            for (AudioBean item : audioList) {
                item.setIndex(index++);
                // A missing URI or the uri_empty marker is replaced by a URI parsed from the
                // item's file path.
                if (item.getContentUri() == null || item.getContentUri().toString().equalsIgnoreCase("uri_empty")) {
                    item.setContentUri(Uri.parse(item.getFileAbsName()));
                }
                DebugConfig.d("debug", "music item.getContentUri() " + item.getContentUri());
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(item.getContentUri());
                concatenatingSource.addMediaSource(mediaSource);

                // If several items share the title, each match calls the service and the last one
                // sets the start window; with no match the start window is 0.
                if (item.getTitle().equals(title)) {
                    progressIndex = item.getIndex();
                    item.setState(1);
                    MusicQueue.INSTANCE.currentAudio = item;
                    MusicPlayerService.play(getApplicationContext(), audioList, item.getIndex(), action);
                } else {
                    item.setState(0);
                }
            }
            player.prepare(concatenatingSource);
            // seekTo(progressIndex, 0) selects the window, then seekTo(progress[0]) moves within
            // it, e.g. seekTime 30000 starts the matched item 30 s in.
            player.seekTo(progressIndex, 0);
        }
        if (progress != null && progress.length > 0 && player != null) {
            player.seekTo(progress[0]);
        }
    }
    /**
     * Resets the position, marks the current track played, and if MusicQueue still has unplayed
     * tracks and moves to the next one, resumes playback after 1000 ms.
     */
    private boolean handlePlaybackEnd() {
        if (seekBar != null) {
            seekBar.setProgress(0);
            this.seekTime = 0;
        }

        MusicQueue.INSTANCE.markCurrentPlayed();

        if (MusicQueue.INSTANCE.hasUnplayedTracks() && MusicQueue.INSTANCE.playNext(player.getRepeatMode() == Player.REPEAT_MODE_OFF)) {
            MusicPlayerActivity activity = this;
            handler.postDelayed(() -> activity.resumeAfterDelay(), 1000);
            return true;
        }

        return false;
    }
    private void resumeAfterDelay() {
        resumePlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 273 is the request code openNotificationSettings uses; on return the permission is
        // checked again, asking once more or building the notification and refreshing its button.
        if (requestCode == 273) {
            if (!MusicNotificationHelper.getInstance().canShowNotifications()) {
                if ((boolean) SharedPrefs.getDownData(this, "KEY_ASKFOR_NOTIFICATION_NEW", true)) {
                    showNotificationDialog();
                }
            } else {
                MusicNotificationHelper.getInstance().buildNotification(this, coverUrl, title, author);
                MusicNotificationHelper.getInstance().refreshPlayButton();
            }
        }
    }

    /**
     * The dialog is built once and reused; its confirm button opens the system settings.
     */
    public void showNotificationDialog() {
        if (notificationDialog == null) {
            notificationDialog = new NotificationPermissionDialog(this);
            notificationDialog.setOnSureClickListener(v -> MusicPlayerActivity.this.openNotificationSettings(v));
        }
        notificationDialog.showDialog();
    }

    /**
     * From API 26 on, opens the app's notification settings; API 21 to 25 add app_package and
     * app_uid extras instead.
     */
    private void openNotificationSettings(View v){
        try {
            notificationDialog.dismiss();
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            }
            startActivityForResult(intent, 273);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 273);
        }
    }

    /**
     * Static, so it acts on the static player when one exists and otherwise forwards the command
     * to MusicPlayerService; extra 0 and unknown values are ignored.
     */
    public static class MusicReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            switch (intent.getIntExtra("notification", 0)) {
                //上一曲
                case 2:
                    if (player != null)
                        playPreviousTrack();
                    else
                        MusicPlayerService.requestPrevious(context);
                    break;
                //播放/暂停
                case 4:
                    if (player != null)
                    {
                        // Only a pause is reported, since play() will flip a playing player to
                        // paused.
                        if (player.isPlaying()) {
                            HashMap<String, String> maps = new HashMap<>();
                            maps.put("type", "notification");
                            AnalyticsReporter.logEventWithParams("music_stop_play", maps);
                        }
                        MusicPlayerActivity.play();
                    }
                    else
                        MusicPlayerService.requestToggle(context);
                    break;
                //下一曲
                case 3:
                     if (player != null)
                         playNextTrack();
                    else
                        MusicPlayerService.requestNext(context);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the download controls when the screen is not in download mode, shows the downloaded
     * hint for local files or files under the storage root, and otherwise looks up the URL on a
     * background thread.
     */
    private void checkDownloaded(AudioBean audioBean) {
        if (!isDownload) {
            downloadImage.setVisibility(View.GONE);
            downloadedHint.setVisibility(View.GONE);
            return;
        }
        if (audioBean == null) {
            return;
        }
        //本地文件，直接显示已下载
        if (isLocal || (audioBean.getParentFolder() != null
                && audioBean.getParentFolder().contains(StorageUtils.getStorageRoot(BaseApplication.getInstance())))) {
            downloadImage.setVisibility(View.GONE);
            downloadedHint.setVisibility(View.VISIBLE);
            return;
        }
        downloadImage.setVisibility(View.GONE);
        downloadedHint.setVisibility(View.GONE);
        // Both views stay hidden until the lookup result arrives.
        ThreadPools.execute(() ->queryDownloadStatus(audioBean));
    }

    /**
     * Runs on ThreadPools; the result is handed to the main handler because it updates views.
     */
    private void queryDownloadStatus(AudioBean audioBean) {
        if (audioBean.url == null) {
            audioBean.url = audioBean.getContentUri().toString();
        }
        List<DownloadItemData> list = DownloadFileFacade.Companion.getInstance().findByUrl(audioBean.url);
        if (handler != null) {
            handler.post(()->updateDownloadHint(audioBean, list));
        }
    }

    /**
     * Shows downloaded only when the first record's URL equals the item's URL; otherwise the
     * download button is shown.
     */
    private void updateDownloadHint(AudioBean audioBean, List<DownloadItemData> downFileInfos) {
        if (audioBean == null  || downFileInfos == null || downFileInfos.size() <= 0  ||
                TextUtils.isEmpty(downFileInfos.get(0).getUrl()) ||
                !(downFileInfos.get(0).getUrl().equals(audioBean.url))) {
            downloadImage.setVisibility(View.VISIBLE);
            downloadedHint.setVisibility(View.GONE);
        } else {
            downloadImage.setVisibility(View.GONE);
            downloadedHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts after 100 ms; setDownloadAnimation records which item was current at that moment.
     */
    public void startDownloadAnimation(LottieAnimationView animationView) {
        animationView.postDelayed(()->setDownloadAnimation(animationView),100);
    }

    private void setDownloadAnimation(LottieAnimationView animationView) {
        pendingDownloadAudio = downloadAudio;
        animationView.setAnimation("download_icon_orange.json");
        animationView.playAnimation();
    }
    /**
     * Posted to the view's thread, since observer callbacks and background work must not touch the
     * view directly.
     */
    public void stopDownloadAnimation(LottieAnimationView animationView) {
        animationView.post(()->resetDownloadIcon(animationView));
    }

    /**
     * Acts only while the animation runs, so repeated stop calls do nothing.
     */
    private void resetDownloadIcon(LottieAnimationView animationImg) {
        if (animationImg == null || !animationImg.isAnimating()) return;
        animationImg.cancelAnimation();
        Drawable drawable = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.bg_details_circle_yellow);
        // Bounds are 56 dp square, converted to pixels.
        drawable.setBounds(0, 0, AppHelper.dip2px(this, 56), AppHelper.dip2px(this, 56));
        animationImg.setImageDrawable(drawable);
        // Skipped when the current item changed after the animation started, so the new item's
        // state is not overwritten.
        if (pendingDownloadAudio != null && pendingDownloadAudio.equals(downloadAudio)) {
            checkDownloaded(downloadAudio);
        }
    }
}
