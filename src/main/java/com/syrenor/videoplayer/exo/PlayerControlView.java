/*
 * Draws playback controls over an ExoPlayer Player, with an inline layout and a full-screen
 * layout, and turns button clicks, seek-bar drags and media keys into player commands sent through
 * a ControlDispatcher. One ControlListener instance is the seek-bar listener, the player event
 * listener and the click listener. Player events refresh the play/pause buttons, the timeline
 * labels and the progress, while clicks either dispatch play, pause and seek or call listeners
 * supplied by the host. Visibility comes from showWithAnimation and hideWithAnimation, plus a
 * hideAction posted showTimeoutMs after the last show or touch; hideAtMs keeps that deadline
 * across detach and re-attach. Progress is refreshed by updateProgressAction, which reposts itself
 * only while the view is attached. The Context must implement PlayerHost, which can supply a
 * replacement seek bar and, in floating-window mode, replacement play and pause views.
 */
package com.syrenor.videoplayer.exo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.VolumeChangeObserver;
import com.syrenor.videoplayer.ui.BatteryView;
import com.syrenor.videoplayer.ui.ControlCallbacks;
import com.common.unit.ui.DensityUtil;
import com.common.unit.AlphaTouchLottieAnimationView;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.ui.BusRegistrar;
import com.player.event.PlayerEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.PlaybackPreparer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Playback controls for an {@link aa} player, with an inline layout and a full-screen layout.
 */
public class PlayerControlView extends FrameLayout {
    /**
     * Equals Long.MIN_VALUE + 1. It marks "no value" for hideAtMs and for window and period
     * durations, and as a seek position it asks the player for the window's default position.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    /**
     * Compared against player.getPlaybackState(). STATE_IDLE is also the fallback state when no
     * player is set, so updateProgress stops reposting in that case.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_ENDED = 4;

    /**
     * Milliseconds covered by the windows before the current one on the multi-window bar, and 0
     * otherwise. updateTimeline sets it and updateProgress adds it to content positions. Example:
     * windows of 10 s and 20 s with index 1 current give 10000.
     */
    private long currentWindowOffset;
    /**
     * The hosting Context, cast in the constructor. It runs the download click behind a permission
     * request and can replace the seek bar and the play/pause views.
     */
    private PlayerHost playerHost;

    /** Listener to be notified about changes of the visibility of the UI control. */
    public interface VisibilityListener {

        /**
         * Called when the visibility changes.
         *
         * @param visibility The new visibility. Either {@link View#VISIBLE} or {@link View#GONE}.
         */
        void onVisibilityChange(int visibility);
    }

    /** Listener to be notified about changes of the progress. */
    public interface ProgressListener {

        /**
         * Called when progress needs to be updated.
         *
         * @param position The current position.
         * @param bufferedPosition The current buffered position.
         */
        void onProgress(long position, long bufferedPosition);
    }

    static {
        // Runs once when the class loads, before any instance is built.
        ExoPlayerLibraryInfo.registerModule("goog.exo.ui");
    }

    /**
     * A copy-on-write list, so a listener can add or remove listeners while the show/hide loops
     * iterate it without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<VisibilityListener> visibilityListeners;

    /**
     * Scratch objects reused by every timeline query, so no allocation happens per update. Their
     * fields are valid only right after the getWindow or getPeriod call that filled them.
     */
    private final Timeline.Window window;
    private final Timeline.Period period;
    /**
     * Shared buffer for every time label. The Formatter writes into formatBuilder with the English
     * locale, so every label uses the same digits.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    /**
     * updateProgressAction calls updateProgress, which posts this same Runnable again while
     * playback continues. hideAction runs when the auto-hide timeout expires.
     */
    private final Runnable updateProgressAction;
    private final Runnable hideAction;

    /**
     * durationView and positionView belong to the inline layout. The portrait/landscape pairs
     * belong to the full-screen layout, and onConfigurationChanged shows one pair at a time.
     */
    private final TextView durationView;
    private final TextView positionView;
    private final TextView portraitPositionView;
    private final TextView landscapePositionView;
    private final TextView portraitDurationView;
    private final TextView landscapeDurationView;
    /**
     * Not final because the constructor may swap in the host's seek bar. Every later use,
     * including setAlpha and setVisibility, then acts on the host's bar.
     */
    private SeekBar seekBar;
    private SeekBar fullScreenSeekBar;
    private final View nextButton;
    private ImageView downloadButton;
    private ImageView speedButton;
    private View playButton;
    private SharedPreferences preferences;
    private AudioManager audioManager;
    private ImageView volumeButton;
    private VolumeChangeObserver volumeController;
    private final View fullScreenPlayButton;
    private View pauseButton;
    private final View fullScreenPauseButton;
    private View bottomLayout;
    private View fullScreenBottomLayout;
    private final View prevButton;
    private View fsButton;
    private View exitFullScreenButton;
    private View orientationButton;
    private View fullScreenOrientationButton;
    private TextView titleView;
    private TextView timeView;
    private BatteryView batteryView;
    private LinearLayout batteryTimeLayout;
    private ImageView backButton;
    /**
     * 24-hour clock text for the full-screen status row next to the battery level.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Read each time the full-screen status row is shown, to get the current battery percentage.
     */
    private BatteryManager batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
    /**
     * When false, updateLockHint does nothing at all.
     */
    private boolean againEnterInTwoSecondToFull = false;
    /**
     * Null until the first updateLockHint call reads the stored flag, so preferences are read at
     * most once. It becomes false once the hint has been hidden.
     */
    private Boolean lockHintShown = null;

    private Player player;
    private PlayerControlView.ProgressListener progressListener;
    private PlaybackPreparer playbackPreparer;
    private ControlDispatcher controlDispatcher;
    private long[] extraPositionsMs;
    private boolean[] extraPositionsPlayed;
    /**
     * Ad marker times in milliseconds from the start of the bar, with a parallel played flag for
     * each. updateTimeline grows both together by doubling, so equal index means the same marker.
     */
    private long[] extraAdGroupTimesMs;
    private boolean[] extraAdGroupPlayed;
    private ControlCallbacks.PreNextListener preNextListener;
    private ControlCallbacks.DottingListener dottingListener;

    private boolean attachedToWindow;
    private boolean showMultiWindowTimeBar;
    /**
     * Set by updateTimeline. True only when showMultiWindowTimeBar is requested and
     * canShowMultiWindowTimeBar accepts the current timeline. seekToTimeBarPosition reads it to
     * map a bar position to a window.
     */
    private boolean multiWindowTimeBarEnabled;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While true, updateProgress leaves
     * the position labels alone.
     */
    private boolean scrubbing;
    private int rewindIncrementMs;
    private int fastForwardIncrementMs;
    /**
     * Auto-hide delay. Zero or a negative value turns auto-hide off in scheduleHide.
     */
    private int showTimeoutMs;
    private int repeatToggleModes;
    /**
     * Lower bound, in milliseconds, on the repost delay of updateProgressAction while playing. It
     * is clamped to 16..1000 by its setter.
     */
    private int timeBarMinUpdateInterval;
    /**
     * -1 means no gesture seek is pending. Any other value stops updateProgress from moving the
     * seek bars, so a gesture preview is not overwritten; callers must set it back to -1
     * afterwards.
     */
    private int gesturePendingPosition = -1;
    private boolean showShuffleButton;

    /**
     * Uptime in milliseconds at which the controls should hide, or TIME_UNSET when no hide is
     * pending. onAttachedToWindow uses it to resume a timeout that began while detached.
     */
    private long hideAtMs;

    private final float fullAlpha;
    private final float dimAlpha;

    /**
     * One instance for every role, so setPlayer can pass the same object to removeListener that it
     * passed to addListener.
     */
    private final ControlListener controlListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener fsClickListener;
    private View.OnClickListener orientationClickListener;
    private View.OnClickListener speedClickListener;
    private ControlCallbacks.DownloadListener2 downloadListener;
    private ImageView photoButton;
    private ImageView videoCutButton;
    public PhotoClickListener photoListener;
    public VideoCutListener videoCutListener;
    /**
     * Volume restored by the mute toggle. It is reloaded from preferences on each click.
     */
    private int mutedVolumeBackup;


    /**
     * Delegates with defStyleAttr 0.
     */
    public PlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passes attrs again as playbackAttrs, which the main constructor does not read.
     */
    public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    /**
     * Shows or hides the photo and video-cut buttons together. It does nothing if either view is
     * missing from the layout.
     */
    public void setIvPhotoVideoCutVisible(boolean visible) {
        if (photoButton != null && videoCutButton != null) {
            if (visible) {
                photoButton.setVisibility(VISIBLE);
                videoCutButton.setVisibility(VISIBLE);
            } else {
                photoButton.setVisibility(GONE);
                videoCutButton.setVisibility(GONE);
            }
        }
    }

    public void setOnPhotoClickListener(PhotoClickListener listener) {
        photoListener = listener;
    }

    public void setOnVideoCutClickListener(VideoCutListener listener) {
        videoCutListener = listener;
    }

    /**
     * Pass -1 to let updateProgress drive the seek bars again after a gesture.
     */
    public void setGesturePendingPosition(int pos) {
        this.gesturePendingPosition = pos;
    }

    /**
     * Only hiding is handled: passing true does nothing, so nothing here restores the button.
     * Hiding disables it, makes it transparent and narrows it to 1 px, while keeping it out of the
     * GONE state.
     */
    public void setExitFullScreenVisible(boolean visible) {
        if (exitFullScreenButton != null && !visible) {
            exitFullScreenButton.setEnabled(false);
            exitFullScreenButton.setAlpha(0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitFullScreenButton.getLayoutParams();
            params.width = 1;
            exitFullScreenButton.requestLayout();
        }
    }

    /**
     * Releases the volume receiver registered in the constructor. Call it when the controls are
     * discarded.
     */
    public void stop() {
        if (volumeController != null) {
            volumeController.unregisterReceiver();
        }
    }

    /**
     * titleView comes from the inflated layout, so this works only after construction.
     */
    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * Main constructor. Order matters: the host cast comes first because later steps ask the host
     * for controls, the inflate comes before any findViewById, and each listener is attached only
     * after the view it needs is final, such as a replaced seek bar.
     */
    public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr,
                             AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);

        // A Context that does not implement PlayerHost fails the cast, and construction aborts
        // with a RuntimeException.
        try {
            this.playerHost = (PlayerHost) context;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("context must is PlayerHelper");
        }

        // Defaults: progress reposts at least 200 ms apart, auto-hide after 3 s, rewind by 5 s and
        // fast-forward by 15 s.
        timeBarMinUpdateInterval = 200;
        showTimeoutMs = 3000;
        rewindIncrementMs = 5000;
        fastForwardIncrementMs = 15000;
        repeatToggleModes = 0;
        // No hide is pending until the controls are first shown.
        hideAtMs = TIME_UNSET;
        showShuffleButton = false;

        visibilityListeners = new CopyOnWriteArrayList<>();
        period = new Timeline.Period();
        window = new Timeline.Window();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.ENGLISH);
        extraAdGroupTimesMs = new long[0];
        extraAdGroupPlayed = new boolean[0];
        extraPositionsMs = new long[0];
        extraPositionsPlayed = new boolean[0];
        controlListener = new ControlListener();
        controlDispatcher = new DefaultControlDispatcher();
        // Both Runnables are created once so removeCallbacks can find the exact instance that was
        // posted.
        updateProgressAction = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };
        hideAction = new Runnable() {
            @Override
            public void run() {
                hideWithAnimation();
            }
        };

        // Inflates into this view, so the findViewById calls below search the new children.
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view, this);
        // In debug mode, two views move 40 dp further right by reducing their right margins.
        if (AppHelper.isDebugMode()) {
            int margin = AppHelper.dp2px(getContext(), 40f);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.exo_audio_only_full).getLayoutParams();
            param.rightMargin = param.rightMargin - margin;

            RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) findViewById(R.id.tvRender).getLayoutParams();
            param2.rightMargin = param2.rightMargin - margin;
        }

        // Lets child buttons take focus before this layout does, which the play/pause focus
        // requests rely on.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        durationView = findViewById(R.id.exo_duration);
        positionView = findViewById(R.id.exo_position);
        portraitPositionView = findViewById(R.id.full_screen_bottom_layout_portrait_position);
        landscapePositionView = findViewById(R.id.full_screen_bottom_layout_landscape_position);
        portraitDurationView = findViewById(R.id.full_screen_bottom_layout_portrait_duration);
        landscapeDurationView = findViewById(R.id.full_screen_bottom_layout_landscape_duration);

        seekBar = findViewById(R.id.news_video_player_seek);
        // When the host supplies its own seek bar, the built-in bar is hidden and made
        // transparent, and every later seek-bar call goes to the host's bar.
        if (this.getContext() instanceof PlayerHost) {
            SeekBar seekTV = ((PlayerHost) this.getContext()).getSeekBar();
            if (seekTV != null) {
                seekBar.setVisibility(GONE);
                seekBar.setAlpha(0f);
                seekBar = seekTV;
            }
        }
        // Attached after any swap, so drags on the host's bar still seek the player.
        seekBar.setOnSeekBarChangeListener(controlListener);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent containers from taking over a drag that began on the bar. Returning
                // false lets the SeekBar still handle the touch itself.
                if (seekBar != null && seekBar.getParent() != null) {
                    seekBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        fullScreenSeekBar = findViewById(R.id.full_screen_news_video_player_seek);
        fullScreenSeekBar.setOnSeekBarChangeListener(controlListener);
        fullScreenSeekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fullScreenSeekBar != null && fullScreenSeekBar.getParent() != null) {
                    fullScreenSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        downloadButton = findViewById(R.id.full_screen_download);
        // The click target is the outer container, so the code first checks that the inner icon is
        // visible and not transparent. A live-type button ignores clicks; a button of another view
        // type makes the cast throw, and the exception is caught and the click ignored.
        findViewById(R.id.full_screen_download_out).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (downloadButton.getVisibility() != VISIBLE || downloadButton.getAlpha() <= 0) {
                        return;
                    }

                    AlphaTouchLottieAnimationView downloadBtn = (AlphaTouchLottieAnimationView) downloadButton;
                    if (downloadBtn.getLiveType()) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                final Context context = getContext();
                if(context != null && playerHost != null){
                    // The listener runs only inside the host's permission callback, and the
                    // download_request string is passed to the host with it.
                    playerHost.runWithPermission(context, new Runnable() {
                        @Override
                        public void run() {
                            if(downloadListener != null){
                                downloadListener.onDownloadClick(v);
                            }
                        }
                    }, AppHelper.getString(context, R.string.download_request));
                }
            }
        });

        // The same preferences file also holds the lock-hint flag used by updateLockHint.
        preferences = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);

        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeButton = findViewById(R.id.full_screen_volume);
        // The initial icon reflects the music stream volume at construction; the volume observer
        // keeps it current after that.
        volumeButton.setImageResource(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ? R.drawable.web_video_mute : R.drawable.web_video_volume);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute toggle on the music stream. Example: volume 7 stores 7 and sets 0, and a
                // later click at 0 restores 7. A stored 0, or a missing key read while muted,
                // restores 1 instead. Flag 0 shows no system volume UI.
                mutedVolumeBackup = preferences.getInt("beforeMuteVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if(currentVolume == 0){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mutedVolumeBackup == 0 ?  1:mutedVolumeBackup, 0);
                }else{
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("beforeMuteVolume", currentVolume);
                    editor.apply();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            }
        });
        volumeController = new VolumeChangeObserver(context);
        volumeController.registerReceiver();
        // The icon is updated only here, from the reported volume, so the click handler never sets
        // the icon itself.
        volumeController.setVolumeListener(new VolumeChangeObserver.Companion.VolumeListener() {
            @Override
            public void onVolumeChanged(int volume) {
                if(volume == 0){
                    volumeButton.setImageResource(R.drawable.web_video_mute);
                }else{
                    volumeButton.setImageResource(R.drawable.web_video_volume);
                }
            }
        });


        speedButton = findViewById(R.id.full_screen_speed);
        speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedClickListener != null) {
                    speedClickListener.onClick(v);
                }
            }
        });

        // Fade-in lasts 120 ms. showAfterFade runs at its end and makes the view VISIBLE.
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(120);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showAfterFade();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fade-out lasts 320 ms. hideAfterFade runs at its end and sets GONE, so the view stays
        // VISIBLE while it fades.
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(320);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideAfterFade();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        titleView = findViewById(R.id.exo_title);
        timeView = findViewById(R.id.exo_time);
        batteryView = findViewById(R.id.exo_battery);
        batteryTimeLayout = findViewById(R.id.exo_battery_time_layout);
        backButton = findViewById(R.id.exo_back);
        backButton.setOnClickListener(controlListener);

        playButton = findViewById(R.id.exo_play);
        // In floating-window mode the host's play view replaces the inflated one, so clicks,
        // visibility updates and play() all act on the host's view.
        if (playerHost.isFloatingWindow() && playerHost.getControls() != null) {
            playButton = playerHost.getControls().getPlayView();
        }
        if (playButton != null) {
            playButton.setOnClickListener(controlListener);
        }
        fullScreenPlayButton = findViewById(R.id.full_screen_play);
        if (fullScreenPlayButton != null) {
            fullScreenPlayButton.setOnClickListener(controlListener);
        }

        pauseButton = findViewById(R.id.exo_pause);
        // Same replacement as for the play button, using the host's pause view.
        if (playerHost.isFloatingWindow() && playerHost.getControls() != null) {
            pauseButton = playerHost.getControls().getPauseView();
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(controlListener);
        }
        fullScreenPauseButton = findViewById(R.id.full_screen_pause);
        if (fullScreenPauseButton != null) {
            fullScreenPauseButton.setOnClickListener(controlListener);
        }

        fullScreenBottomLayout = findViewById(R.id.full_screen_bottom_layout);
        // Its selected state is the full-screen flag that isFullScreen reads.
        fsButton = findViewById(R.id.exo_fs);
        fsButton.setOnClickListener(controlListener);

        exitFullScreenButton = findViewById(R.id.exit_full_screen);
        exitFullScreenButton.setOnClickListener(controlListener);
        orientationButton = findViewById(R.id.exo_orientation);
        orientationButton.setOnClickListener(controlListener);
        fullScreenOrientationButton = findViewById(R.id.full_screen_orientation);
        fullScreenOrientationButton.setOnClickListener(controlListener);

        bottomLayout = findViewById(R.id.exo_bottom_layout);

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(controlListener);
        }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(controlListener);
        }

        // Click handlers read photoListener and videoCutListener at click time, so the listeners
        // can be set after construction.
        photoButton = (ImageView) findViewById(R.id.ivPhoto);
        photoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (photoListener == null) {
                    return;
                }
                photoListener.onPhotoClick(v);
            }
        });
        videoCutButton = (ImageView) findViewById(R.id.ivVideoCut);
        videoCutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoCutListener == null) {
                    return;
                }
                videoCutListener.onVideoCutClick(v);
            }
        });

        setShowVrButton(false);

        context.getResources();
        fullAlpha = 1;
        dimAlpha = 0.3f;
    }

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Shared tail of every full-screen show, whether animated or not: it sets VISIBLE, notifies
     * listeners, refreshes every control and then moves focus to play or pause.
     */
    private void showAfterFade() {
        setVisibility(View.VISIBLE);
        for (VisibilityListener visibilityListener : visibilityListeners) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        updateAll();
        requestPlayPauseFocus();
    }

    /**
     * Shows the landscape position/duration labels in any orientation other than portrait.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeDurationView.setVisibility(GONE);
            portraitDurationView.setVisibility(VISIBLE);

            landscapePositionView.setVisibility(GONE);
            portraitPositionView.setVisibility(VISIBLE);
        } else {
            landscapeDurationView.setVisibility(VISIBLE);
            portraitDurationView.setVisibility(GONE);

            landscapePositionView.setVisibility(VISIBLE);
            portraitPositionView.setVisibility(GONE);
        }
        super.onConfigurationChanged(newConfig);
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Must be called on the main thread with a player whose application looper is the main looper,
     * or the assertions throw. Setting the same player again does nothing. Otherwise the listener
     * moves from the old player to the new one and the whole UI refreshes.
     */
    public void setPlayer(Player player) {
        Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        Assertions.checkArgument(player == null || player.getApplicationLooper() == Looper.getMainLooper());
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(controlListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(controlListener);
        }
        updateAll();
    }

    /**
     * Takes effect at once because updateTimeline recomputes multiWindowTimeBarEnabled.
     */
    public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
        this.showMultiWindowTimeBar = showMultiWindowTimeBar;
        updateTimeline();
    }

    public void addVisibilityListener(VisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void removeVisibilityListener(VisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    public void setProgressUpdateListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    /**
     * Null restores a DefaultControlDispatcher, so controlDispatcher is never null.
     */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    /**
     * A value of 0 or below turns off rewinding in rewind().
     */
    public void setRewindIncrementMs(int rewindMs) {
        this.rewindIncrementMs = rewindMs;
        updateNavigationButtons();
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardIncrementMs = fastForwardMs;
        updateNavigationButtons();
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * If visible, the pending hide is rescheduled at once with the new delay.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            scheduleHide();
        }
    }

    public int getRepeatToggleModes() {
        return repeatToggleModes;
    }

    /**
     * Brings the player's current mode in line with the allowed modes. Examples: allowed 0 forces
     * off; allowed 1 with the player at 2 sets 1; allowed 2 with the player at 1 sets 2. Any other
     * pair leaves the mode unchanged.
     */
    public void setRepeatToggleModes(int repeatToggleModes) {
        this.repeatToggleModes = repeatToggleModes;
        if (player != null) {
            int currentMode = player.getRepeatMode();
            // Repeat modes: 0 off, 1 one, 2 all.
            if (repeatToggleModes == 0
                    && currentMode != 0) {
                controlDispatcher.dispatchSetRepeatMode(player, 0);
            } else if (repeatToggleModes == 1
                    && currentMode == 2) {
                controlDispatcher.dispatchSetRepeatMode(player, 1);
            } else if (repeatToggleModes == 2
                    && currentMode == 1) {
                controlDispatcher.dispatchSetRepeatMode(player, 2);
            }
        }
        updateRepeatToggle();
    }

    public boolean getShowShuffleButton() {
        return showShuffleButton;
    }

    public void setShowShuffleButton(boolean showShuffleButton) {
        this.showShuffleButton = showShuffleButton;
        updateShuffleButton();
    }

    /**
     * Examples: 5 becomes 16 and 2000 becomes 1000.
     */
    public void setTimeBarMinUpdateInterval(int minUpdateIntervalMs) {
        // Clamp to the range of 16 ms to 1000 ms.
        timeBarMinUpdateInterval = Util.constrainValue(minUpdateIntervalMs, 16, 1000);
    }

    /**
     * Optional flag: none or true fades in when full-screen, and false shows at once. Inline mode
     * always shows at once, hides the back button and status row, and refreshes inline. The
     * timeout restarts even when already visible.
     */
    public void showWithAnimation(boolean... animate) {
        if (!isVisible()) {
            if (isFullScreen()) {
                backButton.setVisibility(View.VISIBLE);
                Date date = new Date(System.currentTimeMillis());
                timeView.setText(timeFormat.format(date));
                // Battery capacity in percent, 0 to 100, for the status row.
                int powerPercentage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                batteryView.setPower(powerPercentage);
                if (animate != null && animate.length > 0) {
                    if (animate[0]) {
                        startAnimation(fadeInAnimation);
                    } else {
                        showAfterFade();
                    }
                } else startAnimation(fadeInAnimation);
            } else {
                backButton.setVisibility(View.GONE);
                batteryTimeLayout.setVisibility(View.GONE);
                setVisibility(View.VISIBLE);
                for (VisibilityListener visibilityListener : visibilityListeners) {
                    visibilityListener.onVisibilityChange(getVisibility());
                }
                updateAll();
                requestPlayPauseFocus();
            }
        }

        // Call hideAfterTimeout even if already visible to reset the timeout.
        scheduleHide();
    }

    public void showBackButton() {
        View ivBack = this.findViewById(R.id.exo_back_a);
        ivBack.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the alpha to the seek bar too, which is needed when it is the host's bar outside
     * this view.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        seekBar.setAlpha(alpha);
    }

    /**
     * The seek bar follows this view: hidden with it, and shown with it unless the Activity window
     * carries the full-screen flag.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            if (!isWindowFullScreen()) {
                seekBar.setVisibility(VISIBLE);
            }
        } else {
            seekBar.setVisibility(GONE);
        }
    }

    /**
     * True when the Activity window has FLAG_FULLSCREEN. A Context that is not an Activity makes
     * the cast throw, which yields false.
     */
    public boolean isWindowFullScreen() {
        try {
            Window window = ((Activity) getContext()).getWindow();
            return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides the controller.
     */
    public void hideWithAnimation(boolean... animate) {
        // Full-screen mode fades out unless false is passed. Inline mode hides at once and clears
        // the pending timeout. The full-screen path clears the timeout only in hideAfterFade.
        if (isVisible()) {
            if (isFullScreen()) {
                if (animate != null && animate.length > 0) {
                    if (animate[0]) {
                        startAnimation(fadeOutAnimation);
                    } else {
                        hideAfterFade();
                    }
                } else startAnimation(fadeOutAnimation);
            } else {
                setVisibility(GONE);
                for (VisibilityListener visibilityListener : visibilityListeners) {
                    visibilityListener.onVisibilityChange(getVisibility());
                }
                removeCallbacks(hideAction);
                hideAtMs = TIME_UNSET;
            }
        }
    }

    /**
     * Runs at the end of the fade-out, or directly when animation is off. Clearing hideAtMs keeps
     * onAttachedToWindow from re-posting a hide that already happened.
     */
    private void hideAfterFade() {
        setVisibility(GONE);
        for (VisibilityListener visibilityListener : visibilityListeners) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        removeCallbacks(hideAction);
        hideAtMs = TIME_UNSET;
    }

    /**
     * Returns whether the controller is currently visible.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Example: showTimeoutMs 3000 at uptime 10000 gives hideAtMs 13000. When detached, only the
     * deadline is recorded, and onAttachedToWindow posts the remaining delay.
     */
    private void scheduleHide() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (attachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = TIME_UNSET;
        }
    }

    /** Stops the periodic progress updates until the next state change starts them again. */
    public void stopProgressUpdate() {
        removeCallbacks(updateProgressAction);
    }

    /** Shows the play button again, as for a player that is not playing. */
    public void resetPlayState() {
        // Does nothing while the controls are hidden or detached, because of the guard in
        // updatePlayPauseButtons.
        updatePlayPauseButtons();
    }

    /**
     * Refreshes every part of the controls. updateTimeline runs last because it ends with
     * updateProgress, which restarts the progress loop.
     */
    private void updateAll() {
        updatePlayPauseButtons();
        updateNavigationButtons();
        updateRepeatToggle();
        updateShuffleButton();
        updateTimeline();
    }

    /**
     * Only layouts currently visible are touched. Play becomes INVISIBLE while pause becomes GONE.
     * If the button losing visibility held focus, focus moves to the one now shown.
     */
    private void updatePlayPauseButtons() {
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        boolean playing = shouldShowPauseButton();
        boolean requestPlayPauseFocus = false;
        if (bottomLayout.getVisibility() == VISIBLE) {
            if (playButton != null) {
                requestPlayPauseFocus |= playing && playButton.isFocused();
                playButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
            }

            if (pauseButton != null) {
                requestPlayPauseFocus |= !playing && pauseButton.isFocused();
                pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
            }
        }
        if (fullScreenBottomLayout.getVisibility() == VISIBLE) {
            if (fullScreenPlayButton != null) {
                requestPlayPauseFocus |= playing && fullScreenPlayButton.isFocused();
                fullScreenPlayButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
            }

            if (fullScreenPauseButton != null) {
                requestPlayPauseFocus |= !playing && fullScreenPauseButton.isFocused();
                fullScreenPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
            }
        }

        if (requestPlayPauseFocus) {
            requestPlayPauseFocus();
        }
    }

    private void updateNavigationButtons() {
        if (!isVisible() || !attachedToWindow || player == null) {
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        timeline.getWindow(player.getCurrentWindowIndex(), window);
        boolean isSeekable = window.isSeekable;
        if (!isSeekable && window.isDynamic) {
            player.hasPrevious();
        }
        if (!window.isDynamic) {
            player.hasNext();
        }
    }

    /**
     * Adds up window durations and ad markers for the bar. Example with the multi-window bar on:
     * windows of 10 s and 20 s, window 1 current, and an ad at 5 s into window 1's period, which
     * starts the window. That gives offset 10000, one marker at 15000 ms and a 30000 ms duration.
     */
    private void updateTimeline() {
        if (player == null) {
            return;
        }
        multiWindowTimeBarEnabled =
                showMultiWindowTimeBar && canShowMultiWindowTimeBar(player.getCurrentTimeline(), window);
        currentWindowOffset = 0;
        long durationUs = 0;
        int adGroupCount = 0;
        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int windowCount = timeline.getWindowCount();
            // Without the multi-window bar only the current window is summed, so
            // currentWindowOffset stays 0.
            int firstWindowIndex = multiWindowTimeBarEnabled ? 0 : player.getCurrentWindowIndex();
            int lastWindowIndex = multiWindowTimeBarEnabled ? windowCount - 1 : firstWindowIndex;
            for (int i = firstWindowIndex; i <= lastWindowIndex; i++) {
                if (i == player.getCurrentWindowIndex()) {
                    currentWindowOffset = C.usToMs(durationUs);
                }
                timeline.getWindow(i, window);
                // An unknown window duration stops the sum. In multi-window mode this cannot
                // happen, because canShowMultiWindowTimeBar rejects such timelines, and the
                // assertion enforces that.
                if (window.durationUs == TIME_UNSET) {
                    Assertions.checkState(!multiWindowTimeBarEnabled);
                    break;
                }
                for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
                    timeline.getPeriod(j, period);
                    int periodAdGroupCount = period.getAdGroupCount();
                    for (int adGroupIndex = 0; adGroupIndex < periodAdGroupCount; adGroupIndex++) {
                        long adGroupTimeInPeriodUs = period.getAdGroupTimeUs(adGroupIndex);
                        // An ad time of Long.MIN_VALUE is replaced by period.durationUs. It is skipped
                        // when that is unknown.
                        if (adGroupTimeInPeriodUs == Long.MIN_VALUE) {
                            if (period.durationUs == TIME_UNSET) {
                                // Don't show ad markers for postrolls in incomplete windows.
                                continue;
                            }
                            adGroupTimeInPeriodUs = period.durationUs;
                        }
                        long adGroupTimeInWindowUs = adGroupTimeInPeriodUs + period.getPositionInWindowUs();
                        // Only markers that fall within [0, window.durationUs] of their window are kept.
                        // Each is stored as an offset from the start of the whole bar.
                        if (adGroupTimeInWindowUs >= 0 && adGroupTimeInWindowUs <= window.durationUs) {
                            // The arrays grow 0, 1, 2, 4, ... so adding markers takes amortised
                            // constant time.
                            if (adGroupCount == extraAdGroupTimesMs.length) {
                                int extraTimesToAdd = extraAdGroupTimesMs.length == 0 ? 1 : extraAdGroupTimesMs.length * 2;
                                extraAdGroupTimesMs = Arrays.copyOf(extraAdGroupTimesMs, extraTimesToAdd);
                                extraAdGroupPlayed = Arrays.copyOf(extraAdGroupPlayed, extraTimesToAdd);
                            }
                            extraAdGroupTimesMs[adGroupCount] = C.usToMs(durationUs + adGroupTimeInWindowUs);
                            extraAdGroupPlayed[adGroupCount] = period.hasPlayedAdGroup(adGroupIndex);
                            adGroupCount++;
                        }
                    }
                }
                durationUs += window.durationUs;
            }
        }

        // Labels read " / " followed by the formatted total, for example " / 03:00" for 180000 ms.
        long durationMs = C.usToMs(durationUs);
        if (durationView != null) {
            durationView.setText(" / " + Util.getStringForTime(formatBuilder, formatter, durationMs));
        }
        if (landscapeDurationView != null) {
            landscapeDurationView.setText(" / " + Util.getStringForTime(formatBuilder, formatter, durationMs));
            portraitDurationView.setText(" / " + Util.getStringForTime(formatBuilder, formatter, durationMs));
        }
        updateProgress();
    }

    /**
     * Compares floats exactly. The listed speeds are exact binary values, so the literals match;
     * any other speed leaves the current icon unchanged.
     */
    public void setSpeedImageResource(float speed) {
        if (speed == 0.75f) {
            speedButton.setImageResource(R.drawable.web_video_0x75);
        } else if (speed == 1f) {
            speedButton.setImageResource(R.drawable.web_video_1x);
        } else if (speed == 1.25f) {
            speedButton.setImageResource(R.drawable.web_video_1x25);
        } else if (speed == 1.5f) {
            speedButton.setImageResource(R.drawable.web_video_1x5);
        } else if (speed == 2f) {
            speedButton.setImageResource(R.drawable.web_video_2x);
        }
    }

    /**
     * Refreshes labels and bars, notifies progressListener, then posts itself again. Example:
     * position 45000 ms of 180000 ms sets progress 25. Without a download listener, the
     * full-screen bar's secondary progress is pinned at 100.
     */
    private void updateProgress() {
        if (!attachedToWindow) {
            return;
        }
        long position = 0;
        long bufferedPosition = 0;
        if (player != null) {
            position = currentWindowOffset + player.getContentPosition();
            bufferedPosition = currentWindowOffset + player.getContentBufferedPosition();
        }
        if (positionView != null && !scrubbing) {
            positionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }
        if (landscapePositionView != null && !scrubbing) {
            landscapePositionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
            portraitPositionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }

        // Seek bars show progress in percent.
        if (gesturePendingPosition == -1 && player != null && player.getDuration() > 0) {
            seekBar.setProgress((int) (position * 100 / player.getDuration()));
            seekBar.setSecondaryProgress((int) (bufferedPosition * 100 / player.getDuration()));

            fullScreenSeekBar.setProgress((int) (position * 100 / player.getDuration()));
            fullScreenSeekBar.setSecondaryProgress(downloadListener != null ? (int) (bufferedPosition * 100 / player.getDuration()) : 100);
        }

        if (progressListener != null && player != null && player.getDuration() > 0) {
            progressListener.onProgress(position, bufferedPosition);
        }
        removeCallbacks(updateProgressAction);
        int playbackState = player == null ? STATE_IDLE : player.getPlaybackState();
        if (player != null && player.isPlaying()) {
            // Example: position 12300 ms gives 700 ms to the next second. At speed 2 that becomes
            // 350 ms, and at speed 0.5 it becomes 1400 ms, which is clamped to 1000.
            long mediaTimeDelta = 1000 - position % 1000;
            // Limit delay to the start of the next full second to ensure position display is smooth.
            long delayMs = Math.min(mediaTimeDelta, 1000);
            float playbackSpeed = player.getPlaybackParameters().speed;
            if (playbackSpeed > 0) {
                delayMs = (long) (delayMs / playbackSpeed);
            } else {
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, Util.constrainValue(delayMs, timeBarMinUpdateInterval, 1000));
        } else if (playbackState != STATE_ENDED && playbackState != STATE_IDLE) {
            postDelayed(updateProgressAction, 1000);
        }
    }

    /**
     * Focuses play when paused and pause when playing, in each visible layout.
     */
    private void requestPlayPauseFocus() {
        boolean playing = shouldShowPauseButton();
        if (bottomLayout.getVisibility() == VISIBLE) {
            if (!playing && playButton != null) {
                playButton.requestFocus();
            } else if (playing && pauseButton != null) {
                pauseButton.requestFocus();
            }
        }
        if (fullScreenBottomLayout.getVisibility() == VISIBLE) {
            if (!playing && fullScreenPlayButton != null) {
                fullScreenPlayButton.requestFocus();
            } else if (playing && fullScreenPauseButton != null) {
                fullScreenPauseButton.requestFocus();
            }
        }
    }

    private void updateRepeatToggle() {

    }

    private void updateShuffleButton() {

    }

    /**
     * This goes to the previous window when one exists and either player.getCurrentPosition() is at most 3000 or
     * the window has duS set without duR. Otherwise the current window restarts at 0. For example,
     * 2500 goes back a window and 8000 restarts the current one.
     */
    private void seekToPrevious(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, window);
        int previousWindowIndex = player.getPreviousWindowIndex();
        if (previousWindowIndex != -1
                && (player.getCurrentPosition() <= 3000 || (window.isDynamic && !window.isSeekable))) {
            // TIME_UNSET seeks to the previous window's default position.
            dispatchSeek(player, previousWindowIndex, TIME_UNSET);
        } else {
            dispatchSeek(player, windowIndex, 0);
        }
    }

    /**
     * Goes to the next window's default position. At the last window, a dynamic window is
     * re-seeked to its own default position; otherwise nothing happens.
     */
    private void seekToNext(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        int nextWindowIndex = player.getNextWindowIndex();
        if (nextWindowIndex != -1) {
            dispatchSeek(player, nextWindowIndex, TIME_UNSET);
        } else if (timeline.getWindow(windowIndex, window).isDynamic) {
            dispatchSeek(player, windowIndex, TIME_UNSET);
        }
    }

    /**
     * Acts only on a seekable window with a positive increment. Example: at 3000 ms a 5000 ms
     * rewind is clamped to 0 by seekByOffset.
     */
    private void rewind(Player player) {
        if (player.isCurrentWindowSeekable() && rewindIncrementMs > 0) {
            seekByOffset(player, -rewindIncrementMs);
        }
    }

    private void fastForward(Player player) {
        if (player.isCurrentWindowSeekable() && fastForwardIncrementMs > 0) {
            seekByOffset(player, fastForwardIncrementMs);
        }
    }

    /**
     * Clicks the full-screen pause or play button, so the full path in ControlListener runs,
     * including prepare, seek-on-ended and analytics.
     */
    public void togglePlayPause() {
        if (player != null && player.isPlaying()) {
            fullScreenPauseButton.performClick();
        } else {
            fullScreenPlayButton.performClick();
        }
        scheduleHide();
    }

    /**
     * Example: 170000 + 15000 = 185000, clamped to a 180000 ms duration. With an unknown duration
     * only the lower bound of 0 applies.
     */
    private void seekByOffset(Player player, long offsetMs) {
        long positionMs = player.getCurrentPosition() + offsetMs;
        long durationMs = player.getDuration();
        if (durationMs != TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        positionMs = Math.max(positionMs, 0);
        dispatchSeek(player, player.getCurrentWindowIndex(), positionMs);
    }

    /**
     * Maps a bar position to a window. Example with windows of 10000 and 20000 ms: 25000 lands at
     * 15000 in window 1, and 40000 leaves 30000 in the last window, which becomes its end, 20000.
     */
    private void seekToTimeBarPosition(Player player, long positionMs) {
        int windowIndex;
        Timeline timeline = player.getCurrentTimeline();
        if (multiWindowTimeBarEnabled && !timeline.isEmpty()) {
            int windowCount = timeline.getWindowCount();
            windowIndex = 0;
            while (true) {
                long windowDurationMs = timeline.getWindow(windowIndex, window).getDurationMs();
                if (positionMs < windowDurationMs) {
                    break;
                } else if (windowIndex == windowCount - 1) {
                    // Seeking past the end of the last window should seek to the end of the timeline.
                    positionMs = windowDurationMs;
                    break;
                }
                positionMs -= windowDurationMs;
                windowIndex++;
            }
        } else {
            windowIndex = player.getCurrentWindowIndex();
        }
        boolean dispatched = dispatchSeek(player, windowIndex, positionMs);
        if (!dispatched) {
            // The seek wasn't dispatched then the progress bar scrubber will be in the wrong position.
            // Trigger a progress update to snap it back.
            updateProgress();
        }
    }

    /**
     * Returns whatever the dispatcher returns. A false result means no seek happened, and
     * seekToTimeBarPosition then snaps the bar back.
     */
    private boolean dispatchSeek(Player player, int windowIndex, long positionMs) {
        return controlDispatcher.dispatchSeekTo(player, windowIndex, positionMs);
    }

    /**
     * Resumes a timeout that began while detached. Example: hideAtMs 13000 with attach at 12000
     * posts 1000 ms; attach at 14000 hides at once.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hideWithAnimation();
            } else {
                postDelayed(hideAction, delayMs);
            }
        } else if (isVisible()) {
            scheduleHide();
        }
        updateAll();
    }

    /**
     * Stops the progress loop and hides, since the posted Runnables need a window to run.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        removeCallbacks(updateProgressAction);
        hideWithAnimation();
    }

    /**
     * Fully transparent controls return false, so touches go to views beneath. A finger down
     * cancels the pending hide and lifting it restarts the timeout, so the controls stay while
     * touched.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (getAlpha() == 0) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            removeCallbacks(hideAction);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            scheduleHide();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys are handled first; all other keys keep normal dispatch.
        return handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Called to process media key events. Any {@link KeyEvent} can be passed but only media key
     * events will be handled.
     *
     * @param event A key event.
     * @return True if the event was handled, false otherwise.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Fast-forward and rewind act on every key-down, including repeats; the other keys act
        // only on the first down. Any control key returns true when a player is set, so key-ups
        // are consumed without action.
        int keyCode = event.getKeyCode();
        final Player player = this.player;
        if (player == null || !isControlKey(keyCode)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                fastForward(player);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                rewind(player);
                return true;
            }

            if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        controlDispatcher.dispatchSetPlayWhenReady(player, !player.getPlayWhenReady());
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        controlDispatcher.dispatchSetPlayWhenReady(player, true);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        controlDispatcher.dispatchSetPlayWhenReady(player, false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        seekToNext(player);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        seekToPrevious(player);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Based on playWhenReady rather than isPlaying, so buffering with play requested still shows
     * pause.
     */
    private boolean shouldShowPauseButton() {
        return player != null
                && player.getPlaybackState() != STATE_ENDED
                && player.getPlaybackState() != STATE_IDLE
                && player.getPlayWhenReady();
    }

    /**
     * Rejects timelines with more than 100 windows or any window of unknown duration.
     */
    private static boolean canShowMultiWindowTimeBar(Timeline timeline, Timeline.Window window) {
        if (timeline.getWindowCount() > 100) {
            return false;
        }
        int windowCount = timeline.getWindowCount();
        for (int i = 0; i < windowCount; i++) {
            if (timeline.getWindow(i, window).durationUs == TIME_UNSET) {
                return false;
            }
        }
        return true;
    }

    /**
     * performClick runs the click listener regardless of visibility. In floating-window mode this
     * clicks the host's pause view, which this class gave the same listener.
     */
    public void pause() {
        if (pauseButton == null) {
            return;
        }
        pauseButton.performClick();
    }

    /**
     * Same path as a user tap on the inline or floating play view, including the bus event and
     * analytics.
     */
    public void play() {
        if (playButton == null) {
            return;
        }
        playButton.performClick();
    }

    public View getNextImg() {
        return nextButton;
    }

    private static boolean isControlKey(int keyCode) {
        // Only these seven media keys are handled by handleKeyEvent.
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * Shared listener: seek-bar drags seek, player events refresh the UI, and clicks dispatch
     * commands or call host listeners.
     */
    private final class ControlListener
            implements SeekBar.OnSeekBarChangeListener,
            Player.EventListener, OnClickListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player == null) return;
            // The labels show player.getCurrentPosition() rather than the dragged progress value.
            positionView.setText(Util.getStringForTime(formatBuilder, formatter, player.getCurrentPosition()));
            landscapePositionView.setText(Util.getStringForTime(formatBuilder, formatter, player.getCurrentPosition()));
            portraitPositionView.setText(Util.getStringForTime(formatBuilder, formatter, player.getCurrentPosition()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            scrubbing = true;
        }

        /**
         * Progress is a percentage, so the seek target is duration × progress / 100. Example:
         * 200000 ms at 30 gives 60000. Multiplying first keeps the long precision.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            scrubbing = false;
            if (player != null) {
                seekToTimeBarPosition(player, player.getDuration() * seekBar.getProgress() / 100);
            }
            if (dottingListener != null) {
                if (isFullScreen()) {
                    dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "progress", "");
                } else {
                    dottingListener.onDotting("sdj_newsdetail_player", "click", "videodetail", "progress", "");
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Refreshes buttons and restarts or stops the progress loop for the new state.
            updatePlayPauseButtons();
            updateProgress();
        }

        @Override
        public void onIsPlayingChanged(boolean isLoading) {
            updateProgress();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            updateRepeatToggle();
            updateNavigationButtons();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateNavigationButtons();
            updateTimeline();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            updateNavigationButtons();
            updateTimeline();
        }

        @Override
        public void onClick(View view) {
            // With no player set, every click is ignored, including back, full-screen and
            // orientation.
            Player player = PlayerControlView.this.player;
            if (player == null) {
                // Do nothing.
            } else if (nextButton == view) {
                // Next and previous only call preNextListener; the player is not seeked here.
                if (preNextListener != null) {
                    preNextListener.onNextClick();
                }
                if (dottingListener != null) dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "next", "");
            } else if (prevButton == view) {
                if (preNextListener != null) {
                    preNextListener.onPreviousClick();
                }
                if (dottingListener != null) dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "last", "");
            } else if (fsButton == view) {
                fsClickListener.onClick(fsButton);
            } else if (exitFullScreenButton == view) {
                // Back and exit-full-screen both call backClickListener, passing
                // exitFullScreenButton as the view.
                backClickListener.onClick(exitFullScreenButton);
            } else if (backButton == view) {
                backClickListener.onClick(exitFullScreenButton);
            } else if (orientationButton == view) {
                orientationClickListener.onClick(orientationButton);
            } else if (fullScreenOrientationButton == view) {
                orientationClickListener.onClick(fullScreenOrientationButton);
            } else if (playButton == view) {
                // Idle asks playbackPreparer to prepare. Ended seeks the current window to its
                // default position. Then a PlayerEvent(2) is posted on the bus before play is
                // requested.
                if (player.getPlaybackState() == STATE_IDLE) {
                    if (playbackPreparer != null) {
                        playbackPreparer.preparePlayback();
                    }
                } else if (player.getPlaybackState() == STATE_ENDED) {
                    dispatchSeek(player, player.getCurrentWindowIndex(), TIME_UNSET);
                }
                BusRegistrar.post(new PlayerEvent(2));
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
                if (dottingListener != null) {
                    if (isFullScreen()) {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "play", "");
                    } else {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videodetail", "play", "");
                    }
                }
            } else if (pauseButton == view) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
                if (dottingListener != null) {
                    if (isFullScreen()) {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "pause", "");
                    } else {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videodetail", "pause", "");
                    }
                }
            } else if (fullScreenPlayButton == view) {
                // Same as the inline play path but without the bus event.
                if (player.getPlaybackState() == STATE_IDLE) {
                    if (playbackPreparer != null) {
                        playbackPreparer.preparePlayback();
                    }
                } else if (player.getPlaybackState() == STATE_ENDED) {
                    dispatchSeek(player, player.getCurrentWindowIndex(), TIME_UNSET);
                }
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
                if (dottingListener != null) {
                    if (isFullScreen()) {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "play", "");
                    } else {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videodetail", "play", "");
                    }
                }
            } else if (fullScreenPauseButton == view) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
                if (dottingListener != null) {
                    if (isFullScreen()) {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "pause", "");
                    } else {
                        dottingListener.onDotting("sdj_newsdetail_player", "click", "videodetail", "pause", "");
                    }
                }
            }
        }
    }

    public interface PhotoClickListener {
        void onPhotoClick(View view);
    }

    public interface VideoCutListener {
        void onVideoCutClick(View view);
    }

    /**
     * Needs a player set, since it reads the current window index.
     */
    public void seekToDefaultPosition() {
        dispatchSeek(player, player.getCurrentWindowIndex(), TIME_UNSET);
    }

    /**
     * Needs a player set, since it reads speed and isPlaying. Full-screen mode swaps the button
     * sets, shows download only with a listener and showDownloadBtn, and fills the status row. The
     * fsButton selected state becomes the flag that isFullScreen returns.
     */
    public void setFullScreenLayout(boolean isFullScreen, boolean showDownloadBtn) {
        fsButton.setSelected(isFullScreen);
        if (isFullScreen) {
            setSpeedImageResource(player.getPlaybackParameters().speed);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            // Button choice here uses isPlaying, while updatePlayPauseButtons uses playWhenReady.
            fullScreenPlayButton.setVisibility(player.isPlaying() ? GONE : VISIBLE);
            fullScreenPauseButton.setVisibility(player.isPlaying() ? VISIBLE : GONE);
            downloadButton.setVisibility(downloadListener != null && showDownloadBtn ? VISIBLE : GONE);
            fullScreenBottomLayout.setVisibility(VISIBLE);
            updateLockHint(true);

            bottomLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            fsButton.setVisibility(View.INVISIBLE);
            orientationButton.setVisibility(View.VISIBLE);
            // Previous and next are hidden in full screen only when preNextListener is set; the
            // inline branch always hides them.
            if (preNextListener != null) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            params.leftMargin = DensityUtil.dp2px(getContext(), 48f);
            params.topMargin = DensityUtil.dp2px(getContext(), 14f);
            params.rightMargin = DensityUtil.dp2px(getContext(), 51f);
            titleView.setLayoutParams(params);

            titleView.setTextSize(16);

            backButton.setVisibility(View.VISIBLE);

            batteryTimeLayout.setVisibility(View.VISIBLE);
            Date date = new Date(System.currentTimeMillis());
            timeView.setText(timeFormat.format(date));

            int powerPercentage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            batteryView.setPower(powerPercentage);


        } else {
            playButton.setVisibility(player.isPlaying() ? GONE : VISIBLE);
            pauseButton.setVisibility(player.isPlaying() ? VISIBLE : GONE);
            downloadButton.setVisibility(GONE);
            fullScreenBottomLayout.setVisibility(View.GONE);
            updateLockHint(false);

            fsButton.setVisibility(View.VISIBLE);
            orientationButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);

            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            params.leftMargin = DensityUtil.dp2px(getContext(), 12f);
            params.topMargin = DensityUtil.dp2px(getContext(), 6f);
            params.rightMargin = DensityUtil.dp2px(getContext(), 12f);
            titleView.setLayoutParams(params);
            titleView.setTextSize(14);
            backButton.setVisibility(View.GONE);
            batteryTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the full-screen bottom bar and back button together and updates the lock hint
     * to match.
     */
    public void setFullScreenBottomLayoutVisible(boolean visible) {
        if (visible) {
            fullScreenBottomLayout.setVisibility(VISIBLE);
            updateLockHint(true);
            backButton.setVisibility(View.VISIBLE);
        } else {
            fullScreenBottomLayout.setVisibility(GONE);
            backButton.setVisibility(View.GONE);
            updateLockHint(false);
        }
    }

    public void setAgainEnterInTwoSecond_toFull(boolean againEnterInTwoSecondToFull) {
        this.againEnterInTwoSecondToFull = againEnterInTwoSecondToFull;
    }

    /**
     * Example with the flag on: the first show reads the stored value, which defaults to true,
     * then shows the hint and logs analytics. The next hide hides it and stores false with a
     * synchronous commit. After that, calls only keep the hint hidden.
     */
    private void updateLockHint(boolean show) {
        if (againEnterInTwoSecondToFull) {
            if (lockHintShown == null) {
                lockHintShown = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE).getBoolean("lockHintMark201203", true);
            }
            if (lockHintShown) {
                if (show) {
                    findViewById(R.id.lock_hint).setVisibility(View.VISIBLE);
                    AnalyticsReporter.logEventWithParam("dl_video_player_lock_guide", "type", "lock");
                    AnalyticsFacade.setUserId("sd_videoPlayer_lock_guide");
                } else {
                    findViewById(R.id.lock_hint).setVisibility(View.GONE);
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("lockHintMark201203", false);
                    editor.commit();
                    lockHintShown = false;
                }
            } else {
                if (findViewById(R.id.lock_hint).getVisibility() == VISIBLE) {
                    findViewById(R.id.lock_hint).setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Reads the fsButton selected state set by setFullScreenLayout, not the window flag that
     * isWindowFullScreen checks.
     */
    public boolean isFullScreen() {
        return fsButton.isSelected();
    }

    public View getPreImg() {
        return prevButton;
    }

    /**
     * The argument is a position in milliseconds, shown as a percentage. Example: 30000 of 120000
     * gives 25. The value stays pending until setGesturePendingPosition(-1), so updateProgress
     * won't move the bars.
     */
    public void setGestureProgress(int progress) {
        this.gesturePendingPosition = progress;
        if (player.getDuration() > 0) {
            seekBar.setProgress((int) (gesturePendingPosition * 100 / player.getDuration()));
            fullScreenSeekBar.setProgress((int) (gesturePendingPosition * 100 / player.getDuration()));
        }
    }

    public void setOnPreNextClickListener(ControlCallbacks.PreNextListener listener) {
        this.preNextListener = listener;
    }

    public void setDottingListener(ControlCallbacks.DottingListener listener) {
        this.dottingListener = listener;
    }

    public void setOnSpeedClickListener(View.OnClickListener listener) {
        this.speedClickListener = listener;
    }

    /**
     * Clears any running animation and image, leaving the static background icon.
     */
    public void resetDownloadButton() {
        if (downloadButton != null) {
            downloadButton.clearAnimation();
            downloadButton.setImageDrawable(null);
            downloadButton.setBackgroundResource(R.drawable.ic_icon_get_app_white);
        }
    }

    public void setShowVrButton(boolean showVrButton) {

    }

    public void setVrButtonListener(OnClickListener onClickListener) {

    }

    /**
     * Must be set before back or exit-full-screen is clicked while a player is attached, because
     * ControlListener calls it directly.
     */
    public void setOnBackClickListener(View.OnClickListener clickListener) {
        backClickListener = clickListener;
    }

    /**
     * Must be set before the full-screen button is clicked while a player is attached.
     */
    public void setOnFsClickListener(View.OnClickListener clickListener) {
        fsClickListener = clickListener;
    }

    /**
     * Used for both orientation buttons, and must be set before either is clicked.
     */
    public void setOnOrientationClkListener(View.OnClickListener clickListener) {
        orientationClickListener = clickListener;
    }


    public View getmDownBtn() {
        return downloadButton;
    }

    /**
     * Besides handling clicks, it decides whether setFullScreenLayout shows the download button
     * and whether the full-screen bar shows real buffered progress.
     */
    public void setOnDownloadClickListener(ControlCallbacks.DownloadListener2 listener) {
        downloadListener = listener;
    }

    public boolean getShowVrButton() {
        return false;
    }
}
