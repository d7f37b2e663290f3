/*
 * Puts a control overlay over an ExoPlayer Player. The constructor inflates a layout and links its
 * buttons and both seek bars to one shared ControlListener. That listener turns taps, drags and
 * media keys into seeks and play/pause calls through a ControlDispatcher, and it turns player
 * events into calls to updateAll, updateTimeline and updateProgress. Those methods refresh the
 * position and duration texts and the 0–100 seek bar percentages, and they run only while the view
 * is attached. The show and hide methods set visibility, with a fade only in full screen, and a
 * posted hideAction hides the controls after showTimeoutMs without input. The overlay also shows a
 * mute toggle that follows the music stream volume and, in full screen, a clock and battery level.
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
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.VolumeChangeObserver;
import com.syrenor.videoplayer.ui.BatteryView;
import com.syrenor.videoplayer.ui.ControlCallbacks;
import com.common.unit.AlphaTouchLottieAnimationView;
import com.common.unit.AppHelper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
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
 * Has to be used on the main thread: setPlayer checks this, and every refresh and posted Runnable
 * runs on the thread that owns the view.
 */
public class NoPlayerHelperPlayerControlView extends FrameLayout {

    /**
     * Position limit in milliseconds for the previous action: at or below it, seekToPrevious goes
     * to the previous window instead of restarting the current one.
     */
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    /**
     * Upper window count for the multi-window time bar; isSeekableTimeline returns false for a
     * timeline with more windows than this, and the bar then covers only the current window.
     */
    private static final int MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR = 100;
    /** Marker for an unset time value. */
    private static final long TIME_UNSET = -9223372036854775807L;

    static {
        // Runs once when the class loads and adds this module name to the set that
        // ExoPlayerLibraryInfo keeps.
        ExoPlayerLibraryInfo.registerModule("goog.exo.ui");
    }

    /** A listener for changes to the view's visibility. */
    public interface VisibilityListener {

        /**
         * Called when the visibility changes.
         * @param visibility The new visibility. Either {@link View#VISIBLE} or {@link View#GONE}.
         */
        void onVisibilityChange(int visibility);
    }

    /** A listener to be notified when the view is about to update its progress. */
    public interface ProgressUpdateListener {

        /**
         * Called when the view is about to update its progress.
         * @param position The current position to be shown, in milliseconds.
         * @param bufferedPosition The current buffered position to be shown, in milliseconds.
         */
        void onProgressUpdate(long position, long bufferedPosition);
    }

    /** The {@link aa} instance that the control should control. May be null. */
    private Player player;
    /** The {@link f_2} used to dispatch control operations. */
    private ControlDispatcher controlDispatcher;
    /** The {@link ProgressUpdateListener} that should receive notifications of progress updates. */
    private ProgressUpdateListener progressUpdateListener;
    /**
     * Read only in updateProgress: while it is null the full-screen bar's secondary progress is
     * pinned at 100, and once it is set that bar shows the real buffered share.
     */
    private ControlCallbacks.DownloadListener2 downloadListener;
    /**
     * ControlListener.onClick calls these three listeners with no null check, so each one must be
     * set before its button can be tapped.
     */
    private View.OnClickListener backClickListener;
    private View.OnClickListener fullScreenClickListener;
    private View.OnClickListener orientationClickListener;
    /**
     * Worked out in updateTimeline; seekTo uses it to split a bar position across windows, and it
     * also decides whether currentWindowOffsetMs can be non-zero.
     */
    private boolean isMultiWindowTimeBar;
    /**
     * Set and cleared by the attach and detach callbacks; the refresh methods return early while
     * it is false, and scheduleHide posts hideAction only while it is true.
     */
    private boolean attachedToWindow;
    /**
     * Called by the play buttons when they are tapped while player.getPlaybackState() returns 1;
     * without it that tap only sets play-when-ready.
     */
    private PlaybackPreparer playbackPreparer;
    /**
     * Used only by rewind for the media rewind key; a value of zero or less makes that key do
     * nothing.
     */
    private int rewindIncrementMs;
    /**
     * Used only by fastForward for the media fast-forward key; a value of zero or less makes that
     * key do nothing.
     */
    private int fastForwardIncrementMs;
    /**
     * Delay from the last input to the automatic hide; a value of zero or less keeps the controls
     * visible, because scheduleHide then posts nothing.
     */
    private int showTimeoutMs;
    private int repeatToggleModes;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; updateProgress leaves the
     * position texts alone while it is set.
     */
    private boolean scrubbing;
    /**
     * Lower bound on the delay between progress refreshes while playing; the upper bound is fixed
     * at 1000 ms in updateProgress.
     */
    private int timeBarMinUpdateIntervalMs;
    /**
     * -1 means no gesture is pending. Any other value keeps updateProgress from moving either seek
     * bar, so a caller must set it back to -1 through setGesturePendingPosition before automatic
     * updates start again.
     */
    private int gesturePendingPosition = -1;

    /**
     * Clock pattern for the full-screen time text; the text is written once each time show makes
     * the controls visible and is not kept current while they stay visible.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Read for its capacity property, a percentage, each time show opens the full-screen controls.
     */
    private BatteryManager batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);

    /**
     * Uptime in milliseconds at which the controls should hide, or TIME_UNSET. Keeping the
     * deadline lets onAttachedToWindow post only the time that is left, or hide at once if the
     * deadline has passed.
     */
    private long hideAtMs;
    private boolean showShuffleButton;
    private boolean showMultiWindowTimeBar;
    /**
     * Sum of the durations of the windows before the current one, in milliseconds. It stays 0
     * unless the multi-window bar is active, and updateProgress adds it to the content position
     * and buffered position.
     */
    private long currentWindowOffsetMs;
    /**
     * A copy-on-write list, so a listener can add or remove listeners while the visibility loops
     * are iterating over it.
     */
    private final CopyOnWriteArrayList<VisibilityListener> listeners;

    /**
     * Scratch Period and Window objects that the timeline getters fill in place. Each call
     * overwrites them, so their fields are valid only until the next getPeriod or getWindow call.
     */
    private final Timeline.Period period;
    private final Timeline.Window window;
    /**
     * One builder and Formatter shared by every Util.getStringForTime call here, which saves a new
     * allocation on each text refresh.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * Ad group marker positions and played flags. They start empty and double in length when full;
     * the two extra arrays stay empty.
     */
    private long[] periodPositionsMs;
    private boolean[] periodPlayedFlags;
    private long[] extraPositionsMs;
    private boolean[] extraPlayedFlags;

    /**
     * One object serves as the player listener, the listener for both seek bars, and the click
     * listener for most buttons.
     */
    private final ControlListener componentListener;
    private final TextView durationView;
    private final TextView positionView;
    private final TextView portraitPositionView;
    private final TextView landscapePositionView;
    private final TextView portraitDurationView;
    private final TextView landscapeDurationView;
    /**
     * Not final because the constructor can replace it with a seek bar supplied by the host
     * activity.
     */
    private SeekBar timeBar;
    private SeekBar fullScreenTimeBar;
    private ImageView downloadButton;

    private AudioManager audioManager;
    private ImageView volumeButton;
    private ImageView speedButton;
    private VolumeChangeObserver volumeController;
    private VolumeChangeObserver.Companion.VolumeListener volumeListener;
    private SharedPreferences preferences;

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    private TextView titleView;
    private TextView timeView;
    private BatteryView batteryView;
    private LinearLayout batteryTimeLayout;
    private ImageView backButton;
    private View playButton;
    private final View fullScreenPlayButton;
    private View pauseButton;
    private final View fullScreenPauseButton;
    private View fullScreenBottomLayout;
    private View fullScreenButton;
    private View exitFullScreenButton;
    private View orientationButton;
    private View fullScreenOrientationButton;
    private View bottomLayout;
    private final View prevButton;
    private final View nextButton;

    private ImageView photoButton;
    private ImageView videoCutButton;

    /**
     * Fixed at 1.0 and 0.3 in the constructor.
     */
    private final float enabledAlpha;
    private final float disabledAlpha;

    /**
     * Volume restored when the mute toggle unmutes; it is reloaded from preferences on every tap.
     */
    private int mVolumeBeforeMute;
    private PhotoClickListener photoClickListener;
    private VideoCutClickListener videoCutClickListener;

    /**
     * Called when the photo button clicked.
     */
    public interface PhotoClickListener {
        /**
         * Called when the user clicks the photo button.
         * */
        public void onPhotoClick(View v);
    }

    /**
     * Called when the videoCut button clicked.
     */
    public interface VideoCutClickListener {
        /**
         * Called when the user clicks the video cut button.
         * */
        public void onVideoCutClick(View v);
    }

    private ControlCallbacks.PreNextListener preNextListener;
    private ControlCallbacks.DottingListener dottingListener;

    /**
     * Fills in the defaults, inflates the layout into this view, and then finds and links every
     * control. The defaults and scratch objects are set before the inflate so that later refresh
     * calls can use them.
     */
    @SuppressWarnings("ResourceType")
    public NoPlayerHelperPlayerControlView(Context context, AttributeSet attrs, int defStyleAttr,
                                           AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);
        int controllerLayoutId = R.layout.exo_playback_control_view;
        // Defaults: 5000 ms rewind, 15000 ms fast forward, hide 3000 ms after the last input, and
        // progress refreshes at most every 200 ms while playing.
        rewindIncrementMs = 5000;
        fastForwardIncrementMs = 15000;
        showTimeoutMs = 3000;
        repeatToggleModes = 0;
        timeBarMinUpdateIntervalMs = 200;
        hideAtMs = TIME_UNSET;
        showShuffleButton = false;

        listeners = new CopyOnWriteArrayList<>();
        period = new Timeline.Period();
        window = new Timeline.Window();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        periodPositionsMs = new long[0];
        periodPlayedFlags = new boolean[0];
        extraPositionsMs = new long[0];
        extraPlayedFlags = new boolean[0];
        componentListener = new ControlListener();
        // setControlDispatcher can replace this default; passing null there restores a new
        // default.
        controlDispatcher = new DefaultControlDispatcher();

        // Passing this as the root attaches the inflated views directly as children of this
        // FrameLayout.
        LayoutInflater.from(context).inflate(controllerLayoutId, this);
        // In debug mode, two views have their right margin reduced by 40 dp, which can make the
        // margin negative.
        if (AppHelper.isDebugMode()) {
            int dp = AppHelper.dp2px(getContext(), 40);
            ((RelativeLayout.LayoutParams)findViewById(R.id.exo_audio_only_full).getLayoutParams()).rightMargin -= dp;
            ((RelativeLayout.LayoutParams)findViewById(R.id.tvRender).getLayoutParams()).rightMargin -= dp;
        }
        // Lets child buttons take focus before this container, which updateFocus depends on.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        durationView = findViewById(R.id.exo_duration);
        positionView = findViewById(R.id.exo_position);

        // portrait and landscape position/duration views
        portraitPositionView = findViewById(R.id.full_screen_bottom_layout_portrait_position);
        // onConfigurationChanged shows either the portrait pair or the landscape pair of texts;
        // updateTimeline and updateProgress write to all of them.
        landscapePositionView = findViewById(R.id.full_screen_bottom_layout_landscape_position);
        portraitDurationView = findViewById(R.id.full_screen_bottom_layout_portrait_duration);
        landscapeDurationView = findViewById(R.id.full_screen_bottom_layout_landscape_duration);

        timeBar = (SeekBar) findViewById(R.id.news_video_player_seek);
        // If the host activity implements PlayerHost and returns a SeekBar, that bar takes the
        // place of the inflated one. The inflated bar is hidden and made transparent, and every
        // later progress write, setAlpha and setVisibility goes to the host's bar.
        if (getContext() instanceof PlayerHost) {
            SeekBar seek = ((PlayerHost)getContext()).getSeekBar();
            if (seek != null) {
                timeBar.setVisibility(GONE);
                timeBar.setAlpha(0f);
                timeBar = seek;
            }
        }
        timeBar.setOnSeekBarChangeListener(componentListener);
        // Asks the parent not to intercept the touch, so a scrolling container does not take over
        // a drag on the bar; returning false lets the SeekBar handle the event as usual.
        timeBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (timeBar != null && timeBar.getParent() != null) {
                    timeBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // fullScreen timeBar
        fullScreenTimeBar = (SeekBar) findViewById(R.id.full_screen_news_video_player_seek);
        // Full-screen bar that shares the listener; it always stays the inflated view and is never
        // replaced by the host's bar.
        fullScreenTimeBar.setOnSeekBarChangeListener(componentListener);
        fullScreenTimeBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fullScreenTimeBar != null && fullScreenTimeBar.getParent() != null) {
                    fullScreenTimeBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        downloadButton = (ImageView) findViewById(R.id.full_screen_download);
        // Taps go to the outer container instead of the icon itself. The cast inside the handler
        // throws if the icon is not an AlphaTouchLottieAnimationView; the catch prints the
        // exception and does not rethrow.
        findViewById(R.id.full_screen_download_out).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (downloadButton.getVisibility() == View.VISIBLE && downloadButton.getAlpha() > 0) {
                        if (((AlphaTouchLottieAnimationView)downloadButton).getLiveType()) {
                            return;
                        }
                        if (getContext() == null) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Private preferences file that keeps beforeMuteVolume across taps and across instances of
        // this view.
        preferences = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);
        audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeButton = (ImageView) findViewById(R.id.full_screen_volume);
        // The starting icon depends on the current music stream volume: mute when it is 0, volume
        // otherwise.
        volumeButton.setImageResource(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ? R.drawable.web_video_mute : R.drawable.web_video_volume);
        // Mute toggle. At volume 7 a tap saves 7 and sets the stream to 0; the next tap reads 7
        // back and restores it. If the stream is at 0 and the saved value is 0 or missing, it
        // restores 1 instead. The flag value 0 shows no system volume UI.
        volumeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                mVolumeBeforeMute = preferences.getInt("beforeMuteVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeMute == 0 ? 1 : mVolumeBeforeMute, 0);
                } else {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("beforeMuteVolume", volume);
                    editor.apply();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            }
        });
        // The icon also follows volume changes made outside this button, through the observer's
        // callback. The receiver is dropped on detach and registered again on attach.
        volumeController = new VolumeChangeObserver(context);
        volumeController.registerReceiver();
        // The listener is also kept in a field so that onAttachedToWindow can attach it again
        // after a detach.
        volumeController.setVolumeListener(volumeListener = new VolumeChangeObserver.Companion.VolumeListener() {
            public void onVolumeChanged(int volume) {
                if (volume == 0) {
                    volumeButton.setImageResource(R.drawable.web_video_mute);
                } else {
                    volumeButton.setImageResource(R.drawable.web_video_volume);
                }
            }
        });

        speedButton = (ImageView) findViewById(R.id.full_screen_speed);
        // Forwards to speedClickListener, which is declared near the end of the class and stays
        // null until setOnSpeedClickListener is called.
        speedButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                if (speedClickListener != null) {
                    speedClickListener.onClick(view);
                }
            }
        });

        // A 120 ms fade in. The view is set to VISIBLE and listeners are told only when the
        // animation ends, through showImmediately.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(120);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                showImmediately();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // A 320 ms fade out. The view stays visible while it runs, and hideImmediately sets GONE
        // and cancels the pending hide when it ends.
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(320);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                hideImmediately();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleView = (TextView) findViewById(R.id.exo_title);
        timeView = (TextView) findViewById(R.id.exo_time);
        batteryView = (BatteryView) findViewById(R.id.exo_battery);
        batteryTimeLayout = (LinearLayout) findViewById(R.id.exo_battery_time_layout);

        backButton = (ImageView) findViewById(R.id.exo_back);
        // Routed through ControlListener.onClick, which passes exitFullScreenButton, not the back
        // button, to backClickListener.
        backButton.setOnClickListener(componentListener);

        playButton = findViewById(R.id.exo_play);
        // The play and pause buttons may be absent from the layout, so each one is linked only
        // when found; the full-screen ones are handled the same way.
        if (playButton != null) {
            playButton.setOnClickListener(componentListener);
        }
        // fullScreen play
        fullScreenPlayButton = findViewById(R.id.full_screen_play);
        if (fullScreenPlayButton != null) {
            fullScreenPlayButton.setOnClickListener(componentListener);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(componentListener);
        }
        // fullScreen pause
        fullScreenPauseButton = findViewById(R.id.full_screen_pause);
        if (fullScreenPauseButton != null) {
            fullScreenPauseButton.setOnClickListener(componentListener);
        }
        // full screen
        fullScreenBottomLayout = findViewById(R.id.full_screen_bottom_layout);
        // The selected state of this button is what isFullScreen reports, and that decides whether
        // show and hide fade.
        fullScreenButton = findViewById(R.id.exo_fs);
        fullScreenButton.setOnClickListener(componentListener);
        exitFullScreenButton = findViewById(R.id.exit_full_screen);
        exitFullScreenButton.setOnClickListener(componentListener);

        orientationButton = findViewById(R.id.exo_orientation);
        orientationButton.setOnClickListener(componentListener);

        fullScreenOrientationButton = findViewById(R.id.full_screen_orientation);
        fullScreenOrientationButton.setOnClickListener(componentListener);

        bottomLayout = findViewById(R.id.exo_bottom_layout);
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(componentListener);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(componentListener);
        }
        photoButton = (ImageView) findViewById(R.id.ivPhoto);
        // Forwards the tap only when a photo listener is set; otherwise the tap is ignored.
        photoButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                if (photoClickListener == null) {
                    return;
                }
                photoClickListener.onPhotoClick(view);
            }
        });
        videoCutButton = (ImageView) findViewById(R.id.ivVideoCut);
        // Forwards the tap only when a video cut listener is set; otherwise the tap is ignored.
        videoCutButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                if (videoCutClickListener == null) {
                    return;
                }
                videoCutClickListener.onVideoCutClick(view);
            }
        });
        // Has no effect, because setShowVrButton has an empty body.
        setShowVrButton(false);
        context.getResources();
        // Fixed alphas for enabled and disabled states; they are final and assigned only here.
        enabledAlpha = 1.0f;
        disabledAlpha = 0.3f;
    }

    /**
     * @param context A {@link Context}.
     * @param attrs Attributes extracted from the inflating XML file.
     */
    public NoPlayerHelperPlayerControlView(Context context, AttributeSet attrs) {
        // Uses 0 as the default style attribute.
        this(context, attrs, 0);
    }

    public NoPlayerHelperPlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes the same attrs as the playback attributes.
        this(context, attrs, defStyleAttr, attrs);
    }

    /**
     * Shows or hides the photo and video cut buttons together; if either one is missing from the
     * layout, neither is changed.
     */
    public void setIvPhotoVideoCutVisible(boolean visible) {
        if (photoButton == null || videoCutButton == null) {
            return;
        }

        if (visible) {
            photoButton.setVisibility(VISIBLE);
            videoCutButton.setVisibility(VISIBLE);
        } else {
            photoButton.setVisibility(GONE);
            videoCutButton.setVisibility(GONE);
        }
    }

    public void setOnPhotoClickListener(PhotoClickListener photoClickListener) {
        this.photoClickListener = photoClickListener;
    }

    public void setOnVideoCutClickListener(VideoCutClickListener videoCutClickListener) {
        this.videoCutClickListener = videoCutClickListener;
    }

    /**
     * Setting -1 starts automatic seek bar updates again; any other value freezes them, as
     * described for the field.
     */
    public void setGesturePendingPosition(int position) {
        gesturePendingPosition = position;
    }

    /**
     * Only hiding is handled: it disables the button, makes it transparent and narrows it to 1 px.
     * Passing true leaves the button as it is.
     */
    public void setExitFullScreenVisible(boolean visible) {
        if (exitFullScreenButton != null && !visible) {
            exitFullScreenButton.setEnabled(false);
            exitFullScreenButton.setAlpha(0f);

            // Shrink the hidden view so it takes almost no space.
            ((RelativeLayout.LayoutParams)exitFullScreenButton.getLayoutParams()).width = 1;
            exitFullScreenButton.requestLayout();
        }
    }

    /**
     * Writes straight to the title view with no null check, so the title view must exist in the
     * layout.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * Ends a fade-in, and also runs for show(false) in full screen. It shows the view, tells
     * listeners, refreshes every part of the UI and moves focus to the play/pause button.
     */
    private void showImmediately() {
        setVisibility(VISIBLE);
        for (VisibilityListener visibilityListener : listeners) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        updateAll();
        updateFocus();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Switches between the portrait and landscape position and duration texts before the
        // superclass handles the change.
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

    /** Returns the player currently being controlled by this view, or null if no player is set. */
    public Player getPlayer() {
        return player;
    }

    /**
     * Sets the {@link aa} to control.
     *
     * @param player The {@link aa} to control.
     */
    public void setPlayer(Player player) {
        // Throws unless it is called on the main thread and the new player, if any, uses the main
        // looper as its application looper.
        com.google.android.exoplayer2.util.Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        com.google.android.exoplayer2.util.Assertions.checkArgument(player == null || player.getApplicationLooper() == Looper.getMainLooper());
        // Setting the same player again returns early, so componentListener is never added to it
        // twice.
        if (this.player == player) {
            return;
        }
        // The old player's listener is removed first so that events from it no longer reach this
        // view.
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        // Refreshes everything for the new player; with null, the timeline and navigation steps
        // return early.
        updateAll();
    }

    /**
     * Sets whether the time bar should show all windows, as opposed to just the current one. If the
     * timeline has a window with unknown duration or more than {@value #MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR}
     * windows the time bar will fall back to showing a single window.
     *
     * @param showMultiWindowTimeBar Whether the time bar should show all windows.
     */
    public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
        // Rebuilds the timeline at once, so the duration text and offset follow the new mode.
        this.showMultiWindowTimeBar = showMultiWindowTimeBar;
        updateTimeline();
    }

    /**
     * Adds a {@link VisibilityListener}.
     *
     * @param listener The listener to be notified about visibility changes.
     */
    public void addVisibilityListener(VisibilityListener listener) {
        // Duplicates are kept, and a listener added twice is called twice for each change.
        listeners.add(listener);
    }

    /**
     * Removes a {@link VisibilityListener}.
     *
     * @param listener The listener to be removed.
     */
    public void removeVisibilityListener(VisibilityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the {@link ProgressUpdateListener}.
     *
     * @param listener The listener to be notified about when progress is updated.
     */
    public void setProgressUpdateListener(ProgressUpdateListener listener) {
        this.progressUpdateListener = listener;
    }

    /**
     * Sets the {@link z} to use when the play button is clicked while the player is idle.
     *
     * @param playbackPreparer The {@link z} to use.
     */
    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    /**
     * Sets the {@link f_2} to use for dispatching playback actions. If {@code null}, an
     * instance of {@link g_2} is used.
     *
     * @param controlDispatcher The {@link f_2}, or null to use {@link
     *     g_2}.
     */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        // null falls back to a new DefaultControlDispatcher, so the field is never null.
        this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    /**
     * Sets the rewind increment in milliseconds.
     *
     * @param rewindMs The rewind increment in milliseconds. A non-positive value disables rewinding.
     */
    public void setRewindIncrementMs(int rewindMs) {
        rewindIncrementMs = rewindMs;
        // The new increment takes effect on the next media key, since rewind reads the field when
        // it runs.
        updateNavigationButtons();
    }

    /**
     * Sets the fast forward increment in milliseconds.
     *
     * @param fastForwardMs The fast forward increment in milliseconds. A non-positive value disables
     *     fast forwarding.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        fastForwardIncrementMs = fastForwardMs;
        // The new increment takes effect on the next media key, since fastForward reads the field
        // when it runs.
        updateNavigationButtons();
    }

    /**
     * Returns the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @return The duration in milliseconds. A non-positive value indicates that the controls will
     *     remain visible indefinitely.
     */
    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * Sets the playback controls timeout. The playback controls are automatically hidden after this
     * duration of time has elapsed without user input.
     *
     * @param showTimeoutMs The duration in milliseconds. A non-positive value will cause the controls
     *     to remain visible indefinitely.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        // Stores the new timeout; it takes effect now only if the controls are visible, otherwise
        // on the next show.
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            // Reset the timeout.
            scheduleHide();
        }
    }

    /**
     * Returns which repeat toggle modes are enabled.
     *
     * @return The currently enabled repeat toggle modes.
     */
    public int getRepeatToggleModes() {
        return repeatToggleModes;
    }

    /**
     * Sets which repeat toggle modes are enabled.
     *
     * @param repeatToggleModes A set of repeat toggle modes.
     */
    public void setRepeatToggleModes(int repeatToggleModes) {
        // Moves the player's current repeat mode into the new allowed set. With 0, any non-zero
        // mode becomes 0; with 1, a current mode of 2 becomes 1; with 2, a current mode of 1
        // becomes 2. Any other combination leaves the player unchanged.
        this.repeatToggleModes = repeatToggleModes;
        if (player != null) {
            int currentMode = player.getRepeatMode();
            if (repeatToggleModes == 0
                    && currentMode != 0) {
                controlDispatcher.dispatchSetRepeatMode(player, 0);
            } else if (repeatToggleModes == 1 && currentMode == 2) {
                (controlDispatcher).dispatchSetRepeatMode(player, 1);
            } else if (repeatToggleModes == 2 && currentMode == 1) {
                (controlDispatcher).dispatchSetRepeatMode(player, 2);
            }
        }
        // Called even when no player is set.
        updateRepeatModeButtons();
    }

    /** Returns whether the shuffle button is shown. */
    public boolean getShowShuffleButton() {
        return showShuffleButton;
    }

    /**
     * Sets whether the shuffle button is shown.
     *
     * @param showShuffleButton Whether the shuffle button is shown.
     */
    public void setShowShuffleButton(boolean showShuffleButton) {
        this.showShuffleButton = showShuffleButton;
        // Stores the flag and then calls updateShuffleButton.
        updateShuffleButton();
    }

    /**
     * Sets the minimum interval between time bar position updates.
     *
     * <p>Note that smaller intervals, e.g. 33ms, will result in a smooth movement but will use more
     * CPU resources while the time bar is visible, whereas larger intervals, e.g. 200ms, will result
     * in a step-wise update with less CPU usage.
     *
     * @param minUpdateIntervalMs The minimum interval between time bar position updates, in
     *     milliseconds.
     */
    public void setTimeBarMinUpdateInterval(int minUpdateIntervalMs) {
        // Do not accept values below 16ms (60fps) and larger than the maximum update interval.
        timeBarMinUpdateIntervalMs = Util.constrainValue(minUpdateIntervalMs, 16, 1000);
    }

    /**
     * Shows the playback controls. If {@link #getShowTimeoutMs()} is positive then the controls will
     * be hidden after this duration of time has elapsed without user input.
     */
    public void show(boolean... animate) {
        // The setup runs only when the controls were hidden. A call while they are visible just
        // pushes back the hide time.
        if (!isVisible()) {
            // In full screen the back button, clock and battery are shown, and the clock and
            // battery values are read once here.
            if (isFullScreen()) {
                backButton.setVisibility(VISIBLE);
                batteryTimeLayout.setVisibility(VISIBLE);
                Date date = new Date(System.currentTimeMillis());
                timeView.setText(timeFormat.format(date));
                int power = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                batteryView.setPower(power);
                // With no argument or a first value of true it fades in; show(false) shows at once
                // through showImmediately.
                if (animate == null || animate.length <= 0 || animate[0]) {
                    startAnimation(fadeInAnimation);
                } else {
                    showImmediately();
                }
            } else {
                // Outside full screen the back button and the battery and clock row are hidden,
                // and the controls appear at once with no animation.
                backButton.setVisibility(GONE);
                batteryTimeLayout.setVisibility(GONE);
                setVisibility(VISIBLE);
                for (VisibilityListener visibilityListener : listeners) {
                    visibilityListener.onVisibilityChange(getVisibility());
                }
                updateAll();
                updateFocus();
            }
        }
        // Call scheduleHide even if controls are already visible, so that we don't hide the controls
        // while the user is interacting with them.
        scheduleHide();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The time bar may be the host's bar, which is not a child of this view, so it is given
        // the alpha directly.
        timeBar.setAlpha(alpha);
    }

    @Override
    public void setVisibility(int visibility) {
        // When the overlay is shown, the time bar is shown too unless the activity window has the
        // full-screen flag; when the overlay is hidden, the time bar is always hidden with it.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            if (!isWindowFullscreen()) {
                timeBar.setVisibility(VISIBLE);
            }
        } else {
            timeBar.setVisibility(GONE);
        }
    }

    public boolean isWindowFullscreen() {
        boolean fullScreen = false;
        try {
            // Reads FLAG_FULLSCREEN from the activity window. If the context is not an Activity,
            // the cast throws, the exception is printed, and the method returns false.
            fullScreen = (((Activity) getContext()).getWindow().getAttributes().flags &
                    WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullScreen;
    }

    /** Hides the controller. */
    public void hide(boolean... animate) {
        // Does nothing when the controls are already hidden.
        if (isVisible()) {
            if (isFullScreen()) {
                // In full screen, only hide(false) hides at once; hide() and hide(true) fade out
                // over 320 ms.
                if (animate != null && animate.length > 0 && !animate[0]) {
                    hideImmediately();
                } else {
                    startAnimation(fadeOutAnimation);
                }
            } else {
                // Outside full screen there is no animation: the view hides, listeners are told,
                // and the pending hide is cancelled.
                setVisibility(GONE);
                for (VisibilityListener visibilityListener : listeners) {
                    visibilityListener.onVisibilityChange(getVisibility());
                }
                // Cancels the posted hide and clears the deadline, so onAttachedToWindow will not
                // hide the controls again later.
                removeCallbacks(hideAction);
                hideAtMs = TIME_UNSET;
            }
        }
    }

    private void hideImmediately() {
        setVisibility(GONE);
        for (VisibilityListener visibilityListener : listeners) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        removeCallbacks(hideAction);
        hideAtMs = TIME_UNSET;
    }

    /** Returns whether the controller is currently visible. */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Replaces any pending hide with a new deadline. With showTimeoutMs 3000 at uptime 10000,
     * hideAtMs becomes 13000. While detached only the deadline is stored, and onAttachedToWindow
     * posts what is left of it.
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

    /**
     * Runs every part of the refresh. updateTimeline runs last and calls updateProgress, so the
     * positions use the new window offset.
     */
    private void updateAll() {
        updatePlayPauseButtons();
        updateNavigationButtons();
        updateRepeatModeButtons();
        updateShuffleButton();
        updateTimeline();
    }

    private void updatePlayPauseButtons() {
        // Does nothing while hidden or detached; show and onAttachedToWindow refresh the buttons
        // again later.
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        boolean requestPlayPauseFocus = false;
        boolean shouldShowPauseButton = shouldShowPauseButton();
        // Each pair is updated only while its bottom layout is visible. The play button becomes
        // INVISIBLE and keeps its space; the pause button becomes GONE.
        if (bottomLayout.getVisibility() == VISIBLE) {
            if (playButton != null) {
                // Notes whether the button that is about to disappear has focus, so focus can be
                // moved to its replacement.
                requestPlayPauseFocus =
                        (shouldShowPauseButton && playButton.isFocused()) ? true : requestPlayPauseFocus;
                playButton.setVisibility(shouldShowPauseButton ? INVISIBLE : VISIBLE);
            }
            if (pauseButton != null) {
                requestPlayPauseFocus =
                        (!shouldShowPauseButton && pauseButton.isFocused()) ? true : requestPlayPauseFocus;
                pauseButton.setVisibility(shouldShowPauseButton ? VISIBLE : GONE);
            }
        }
        if (fullScreenBottomLayout.getVisibility() == VISIBLE) {
            if (fullScreenPlayButton != null) {
                requestPlayPauseFocus =
                        (shouldShowPauseButton && fullScreenPlayButton.isFocused()) ? true : requestPlayPauseFocus;
                fullScreenPlayButton.setVisibility(shouldShowPauseButton ? INVISIBLE : VISIBLE);
            }
            if (fullScreenPauseButton != null) {
                requestPlayPauseFocus =
                        (!shouldShowPauseButton && fullScreenPauseButton.isFocused()) ? true : requestPlayPauseFocus;
                fullScreenPauseButton.setVisibility(shouldShowPauseButton ? VISIBLE : GONE);
            }
        }
        // Ensure a visible control retains focus.
        if (requestPlayPauseFocus) {
            updateFocus();
        }
    }

    private void updateNavigationButtons() {
        // Returns early while hidden or detached, with no player, with an empty timeline, or while
        // an ad is playing.
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        Player player = this.player;
        if (player == null) {
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        // Fills the shared window for the current index before reading its flags.
        timeline.getWindow(player.getCurrentWindowIndex(), window);
        boolean isSeekable = window.isSeekable;
        boolean enablePrevious = isSeekable || !window.isDynamic || player.hasPrevious();
        boolean enableNext = window.isDynamic || player.hasNext();
    }

    /**
     * Adds up window durations in microseconds over every window when the multi-window bar is
     * active, or over the current window only. Along the way it records the current window's
     * offset and collects ad group markers. For windows of 60 s and 30 s with index 1 current in
     * multi-window mode, the offset is 60000 ms and the duration text shows 1:30.
     */
    private void updateTimeline() {
        Player player = this.player;
        if (player == null) {
            return;
        }
        // True only when it was requested and the timeline has at most 100 windows, each with a
        // known duration.
        isMultiWindowTimeBar =
                showMultiWindowTimeBar && isSeekableTimeline(player.getCurrentTimeline(), window);
        currentWindowOffsetMs = 0;
        long durationUs = 0;

        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int currentWindowIndex = player.getCurrentWindowIndex();
            int firstWindowIndex = isMultiWindowTimeBar ? 0 : currentWindowIndex;
            int lastWindowIndex = isMultiWindowTimeBar ? timeline.getWindowCount() - 1 : currentWindowIndex;
            int adGroupCount = 0;
            for (int i = firstWindowIndex; i <= lastWindowIndex; i++) {
                // Saved before the current window's own duration is added, so it equals the total
                // of the earlier windows.
                if (i == currentWindowIndex) {
                    currentWindowOffsetMs = C.usToMs(durationUs);
                }
                timeline.getWindow(i, window);
                // A window with an unknown duration ends the sum early. The assertion holds
                // because isSeekableTimeline rules such windows out in multi-window mode.
                if (window.durationUs == TIME_UNSET) {
                    com.google.android.exoplayer2.util.Assertions.checkState(!isMultiWindowTimeBar);
                    break;
                }
                for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
                    timeline.getPeriod(j, period);
                    int periodCount = period.getAdGroupCount();
                    for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
                        long periodTimeUs = period.getAdGroupTimeUs(periodIndex);
                        // An ad group time of Long.MIN_VALUE is placed at the end of the period
                        // when the period's duration is known; otherwise that group is skipped.
                        if (periodTimeUs == Long.MIN_VALUE)
                        {
                            if (period.durationUs != TIME_UNSET) {
                                periodTimeUs = period.durationUs;
                            } else {
                                continue;
                            }
                        }
                        // Turns the group time into a position within the window by adding the
                        // period's offset. Positions outside 0 to the window duration are dropped.
                        long periodPositionUs = periodTimeUs + period.getPositionInWindowUs();
                        if (periodPositionUs >= 0 && periodPositionUs <= window.durationUs) {
                            // Doubles the capacity of both arrays together, from 0 to 1, 2, 4 and
                            // so on, so their indexes stay aligned.
                            if (adGroupCount == periodPositionsMs.length) {
                                int newLength = periodPositionsMs.length == 0 ? 1 : periodPositionsMs.length * 2;
                                periodPositionsMs = Arrays.copyOf(periodPositionsMs, newLength);
                                periodPlayedFlags = Arrays.copyOf(periodPlayedFlags, newLength);
                            }
                            // Stored in milliseconds from the start of the first window shown on
                            // the bar.
                            periodPositionsMs[adGroupCount] = C.usToMs(durationUs + periodPositionUs);
                            periodPlayedFlags[adGroupCount] = period.hasPlayedAdGroup(periodIndex);
                            adGroupCount++;
                        }
                    }
                }
                durationUs += window.durationUs;
            }
        }
        // Converts the total duration to milliseconds and formats it after a " / " prefix; for
        // 90000 ms the text is " / 1:30".
        long durationMs = C.usToMs(durationUs);
        if (durationView != null) {
            durationView.setText(" / " +Util.getStringForTime(formatBuilder, formatter, durationMs));
        }

        // The null check covers only the landscape view, and the portrait view is written
        // alongside it.
        if (landscapeDurationView != null) {
            landscapeDurationView.setText(" / " +Util.getStringForTime(formatBuilder, formatter, durationMs));
            portraitDurationView.setText(" / " +Util.getStringForTime(formatBuilder, formatter, durationMs));
        }

        // Called last so the position texts and seek bars use the offset worked out above.
        updateProgress();
    }

    /**
     * Matches exact float values; each of these literals is exactly representable. Any other speed
     * leaves the icon unchanged.
     */
    public void setSpeedImageResource(float speed) {
        if (speed == 0.75f) {
            speedButton.setImageResource(R.drawable.web_video_0x75);
        } else if (speed == 1.0f) {
            speedButton.setImageResource(R.drawable.web_video_1x);
        } else if (speed == 1.25f) {
            speedButton.setImageResource(R.drawable.web_video_1x25);
        } else if (speed == 1.5f) {
            speedButton.setImageResource(R.drawable.web_video_1x5);
        } else if (speed == 2.0f) {
            speedButton.setImageResource(R.drawable.web_video_2x);
        }
    }

    private void updateProgress() {
        // Runs while the view is attached, even when hidden, so the refresh loop keeps going as
        // long as playback does.
        if (!attachedToWindow) {
            return;
        }
        Player player = this.player;
        long position = 0;
        long bufferedPosition = 0;
        if (player != null) {
            // Positions include the offset of earlier windows; with no player both stay 0.
            position = currentWindowOffsetMs + player.getContentPosition();
            bufferedPosition = currentWindowOffsetMs + player.getContentBufferedPosition();
        }
        // Leaves the position texts alone during a drag.
        if (positionView != null && !scrubbing) {
            positionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }

        if (landscapePositionView != null && !scrubbing) {
            landscapePositionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
            portraitPositionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }

        // Skipped while a gesture position is pending. The bars show integer percentages of
        // player.getDuration(): a position of 45000 out of 90000 gives 50.
        if (gesturePendingPosition == -1 && player != null) {
            if (player.getDuration() > 0) {
                timeBar.setProgress((int) (position * 100 / player.getDuration()));
                timeBar.setSecondaryProgress((int) (bufferedPosition * 100 / player.getDuration()));
                fullScreenTimeBar.setProgress((int) (position * 100 / player.getDuration()));
                // Stays at 100 unless a download listener has been set.
                int buff = 100;
                if (downloadListener != null) {
                    buff = (int) (bufferedPosition * 100 / player.getDuration());
                }
                fullScreenTimeBar.setSecondaryProgress(buff);
            }
        }

        // Not called when there is no player or the duration is not positive.
        if (progressUpdateListener != null && player != null && player.getDuration() > 0) {
            progressUpdateListener.onProgressUpdate(position, bufferedPosition);
        }

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        int playbackState = player == null ? 1 : player.getPlaybackState();
        // While playing, the next refresh comes at the next whole second of media time, scaled by
        // speed and clamped. At 12300 ms and speed 2.0 that is 700 ms of media, or 350 ms of real
        // time. At speed 0.5 it would be 1400 ms, clamped to 1000.
        if (player != null && player.isPlaying()) {
            long mediaTimeDelayMs = 1000;
            long mediaTimeUntilNextFullSecondMs = 1000 - position % 1000;
            mediaTimeDelayMs = Math.min(mediaTimeDelayMs, mediaTimeUntilNextFullSecondMs);
            // Calculate the delay until the next update in real time, taking playback speed into account.
            float playbackSpeed = player.getPlaybackParameters().speed;
            long delayMs =
                    playbackSpeed > 0 ? (long) (mediaTimeDelayMs / playbackSpeed) : 1000;
            // Constrain the delay to avoid too frequent / infrequent updates.
            delayMs = Util.constrainValue(delayMs, timeBarMinUpdateIntervalMs, 1000);
            postDelayed(updateProgressAction, delayMs);
        } else if (playbackState != 4 && playbackState != 1) {
            postDelayed(updateProgressAction, 1000);
        }
    }

    private void updateRepeatModeButtons() {
    }

    private void updateShuffleButton() {
    }

    /**
     * Asks the play or pause button in each visible layout for focus, depending on what
     * shouldShowPauseButton says. When both layouts are visible, the full-screen request runs
     * last.
     */
    private void updateFocus() {
        boolean requestPlayPauseFocus = false;
        boolean shouldShowPauseButton = shouldShowPauseButton();
        if (bottomLayout.getVisibility() == VISIBLE) {
            if (!shouldShowPauseButton && playButton != null) {
                requestPlayPauseFocus |= playButton.requestFocus();
            } else if (shouldShowPauseButton && pauseButton != null) {
                requestPlayPauseFocus |= pauseButton.requestFocus();
            }
        }
        if (fullScreenBottomLayout.getVisibility() == VISIBLE) {
            if (!shouldShowPauseButton && fullScreenPlayButton != null) {
                requestPlayPauseFocus |= fullScreenPlayButton.requestFocus();
            } else if (shouldShowPauseButton && fullScreenPauseButton != null) {
                requestPlayPauseFocus |= fullScreenPauseButton.requestFocus();
            }
        }
    }

    private void seekToPrevious(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        // Returns without seeking for an empty timeline or while an ad is playing.
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, window);
        int previousWindowIndex = player.getPreviousWindowIndex();
        // Goes to the previous window when one exists and either player.getCurrentPosition() is at most 3000, or
        // window.isDynamic is set and window.isSeekable is not. At 2500 it goes back a window; at 5000 it
        // restarts the current window at 0.
        if (previousWindowIndex != -1
                && (player.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS
                || (window.isDynamic && !window.isSeekable))) {
            // TIME_UNSET as the position asks the player for the window's default position.
            seekToWindow(player, previousWindowIndex, TIME_UNSET);
        } else {
            seekToWindow(player, windowIndex, 0);
        }
    }

    /**
     * Uses the next window's default position when there is one. Otherwise, if window.isDynamic is set,
     * it re-seeks the current window to its default position; if not, it does nothing.
     */
    private void seekToNext(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        // Returns without seeking for an empty timeline or while an ad is playing.
        if (timeline.isEmpty() || player.isPlayingAd()) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        int nextWindowIndex = player.getNextWindowIndex();
        if (nextWindowIndex != -1) {
            seekToWindow(player, nextWindowIndex, TIME_UNSET);
        } else if (timeline.getWindow(windowIndex, window).isDynamic) {
            seekToWindow(player, windowIndex, TIME_UNSET);
        }
    }

    private void rewind(Player player) {
        // Acts only when the current window is seekable and the increment is positive; seekBy
        // keeps the result at 0 or above.
        if (player.isCurrentWindowSeekable() && rewindIncrementMs > 0) {
            seekBy(player, -rewindIncrementMs);
        }
    }

    private void fastForward(Player player) {
        // Acts only when the current window is seekable and the increment is positive; seekBy
        // keeps the result at or below a known duration.
        if (player.isCurrentWindowSeekable() && fastForwardIncrementMs > 0) {
            seekBy(player, fastForwardIncrementMs);
        }
    }

    /**
     * Goes through performClick, so a toggle runs the same onClick branch and dotting report as a
     * tap on the full-screen button, and then pushes back the hide time.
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
     * Only these media keys are handled by dispatchMediaKeyEvent; every other key goes on to the
     * superclass.
     */
    private static boolean isHandledKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    private void seekBy(Player player, long positionIncrementMs) {
        long newPositionMs = player.getCurrentPosition() + positionIncrementMs;
        long durationMs = player.getDuration();
        // The new position is kept within 0 and the duration. With player.getCurrentPosition() at 2000 and a 5000
        // ms rewind, -3000 becomes 0. An unset duration applies only the lower bound.
        if (durationMs != TIME_UNSET) {
            newPositionMs = Math.min(newPositionMs, durationMs);
        }
        newPositionMs = Math.max(newPositionMs, 0);
        // Always seeks within the current window.
        seekToWindow(player, player.getCurrentWindowIndex(), newPositionMs);
    }

    /**
     * In multi-window mode, maps a time bar position to a window and a position within it. For
     * windows of 60000 and 30000 ms, 70000 becomes window 1 at 10000, and 100000 passes the end
     * and becomes window 1 at 30000.
     */
    private void seekTo(Player player, long positionMs) {
        int windowIndex = player.getCurrentWindowIndex();
        Timeline timeline = player.getCurrentTimeline();
        if (isMultiWindowTimeBar && !timeline.isEmpty()) {
            int windowCount = timeline.getWindowCount();
            for (int i = 0; i < windowCount; i++) {
                long windowDurationMs = timeline.getWindow(i,
                        window).getDurationMs();
                if (positionMs < windowDurationMs) {
                    windowIndex = i;
                    break;
                } else if (i == windowCount - 1) {
                    // Seeking past the end of the last window should seek to the end of the timeline.
                    windowIndex = i;
                    positionMs = windowDurationMs;
                    break;
                }
                positionMs -= windowDurationMs;
            }
        }
        if (!seekToWindow(player, windowIndex, positionMs)) {
            // The seek wasn't enacted, ensure the progress bar updates to the current playback position.
            updateProgress();
        }
    }

    private boolean seekToWindow(Player player, int windowIndex, long positionMs) {
        // Returns what the dispatcher reports, which seekTo uses to decide whether to refresh the
        // progress itself.
        return controlDispatcher.dispatchSeekTo(player, windowIndex, positionMs);
    }

    @Override
    public void onAttachedToWindow() {
        // Registers the volume receiver again and reattaches its listener, then updates the icon
        // from the current volume, because changes made while detached were not received.
        super.onAttachedToWindow();
        attachedToWindow = true;
        volumeController.registerReceiver();
        volumeController.setVolumeListener(volumeListener);
        volumeListener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Posts only the time left before the saved deadline: with hideAtMs 13000 and uptime
        // 11500, that is 1500 ms. A deadline already passed hides the controls now.
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        } else if (isVisible()) {
            scheduleHide();
        }
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the volume receiver and the progress loop, then calls hide(); in full screen that
        // starts the fade-out.
        super.onDetachedFromWindow();
        attachedToWindow = false;
        volumeController.unregisterReceiver();
        removeCallbacks(updateProgressAction);
        hide();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Ignore touches while the controls are fully transparent.
        if (this.getAlpha() == 0f) {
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
        // Media keys are tried first; any other key goes to the normal dispatch.
        return dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Called to process media key events. Any {@link KeyEvent} can be passed but only media key
     * events will be handled.
     *
     * @param event A key event.
     * @return Whether the key event was handled.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // Returns true for every handled key code, including key-up events, so those keys are
        // consumed. Rewind and fast forward repeat while the key is held; the other keys act only
        // on the first press.
        int keyCode = event.getKeyCode();
        Player player = this.player;
        if (player == null || !isHandledKey(keyCode)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                fastForward(player);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                rewind(player);
            } else if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Flips play-when-ready from its current value.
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
     * Pause is shown only when a player exists, player.getPlaybackState() is neither 4 nor 1, and player.getPlayWhenReady()
     * is true.
     */
    private boolean shouldShowPauseButton() {
        return player != null
                && player.getPlaybackState() != 4
                && player.getPlaybackState() != 1
                && player.getPlayWhenReady();
    }

    /**
     * Returns true for an empty timeline, since no window fails either check. It fills the
     * caller's window object as it goes.
     */
    private static boolean isSeekableTimeline(Timeline timeline, Timeline.Window window) {
        if (timeline.getWindowCount() > MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR) {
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

    private final class ControlListener
            implements Player.EventListener, SeekBar.OnSeekBarChangeListener, OnClickListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player == null) {
                return; // Nothing to do.
            }
            // The position texts come from player.getCurrentPosition(), not from the progress argument.
            positionView.setText(Util.getStringForTime(formatBuilder, formatter,
                    player.getCurrentPosition()));
            landscapePositionView.setText(Util.getStringForTime(formatBuilder, formatter,
                    player.getCurrentPosition()));
            portraitPositionView.setText(Util.getStringForTime(formatBuilder, formatter,
                    player.getCurrentPosition()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Raised for a drag on either seek bar.
            scrubbing = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts the bar's percentage to milliseconds: progress 25 with a duration of 120000
            // seeks to 30000. It then reports through dottingListener, with a different context
            // value in full screen.
            scrubbing = false;
            if (player != null) {
                seekTo(player, seekBar.getProgress() * player.getDuration() / 100);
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
            // Both refreshes check their own guards, so a hidden or detached view skips them.
            updatePlayPauseButtons();
            updateProgress();
        }

        @Override
        public void onIsPlayingChanged(boolean isLoading) {
            // Starts or stops the progress loop to match the player's new playing state.
            updateProgress();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            updateRepeatModeButtons();
            // Also calls updateNavigationButtons, which checks its own guards.
            updateNavigationButtons();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Also calls updateNavigationButtons and rebuilds the timeline markers and offset.
            updateNavigationButtons();
            updateTimeline();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Also calls updateNavigationButtons and rebuilds the timeline markers and offset.
            updateNavigationButtons();
            updateTimeline();
        }

        @Override
        public void onClick(View view) {
            // With no player, every button here does nothing, including back, full screen and
            // orientation.
            Player player = NoPlayerHelperPlayerControlView.this.player;
            if (player == null) {
                return;
            }
            // Views are matched by identity, and a view that matches none of them is ignored.
            if (nextButton == view) {
                if (preNextListener != null) {
                    preNextListener.onNextClick();
                }
                if (dottingListener != null) {
                    dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "next", "");
                }
            } else if (prevButton == view) {
                if (preNextListener != null) {
                    preNextListener.onPreviousClick();
                }
                if (dottingListener != null) {
                    dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "last", "");
                }
            } else if (fullScreenButton == view) {
                fullScreenClickListener.onClick(fullScreenButton);
            } else if (exitFullScreenButton == view) {
                // Both the exit button and the back button pass exitFullScreenButton to
                // backClickListener.
                backClickListener.onClick(exitFullScreenButton);
            } else if (backButton == view) {
                backClickListener.onClick(exitFullScreenButton);
            } else if (orientationButton == view) {
                orientationClickListener.onClick(orientationButton);
            } else if (fullScreenOrientationButton == view) {
                orientationClickListener.onClick(fullScreenOrientationButton);
            } else if (playButton == view) {
                // In state 1 it asks the preparer to prepare, in state 4 it seeks to the current
                // window's default position, and then it sets play-when-ready to true.
                if (player.getPlaybackState() == 1) {
                    if (playbackPreparer != null) {
                        playbackPreparer.preparePlayback();
                    }
                } else if (player.getPlaybackState() == 4) {
                    seekToWindow(player, player.getCurrentWindowIndex(), TIME_UNSET);
                }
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
                // Same steps as the play button: prepare in state 1, seek to the default position
                // in state 4, then set play-when-ready to true.
                if (player.getPlaybackState() == 1) {
                    if (playbackPreparer != null) {
                        playbackPreparer.preparePlayback();
                    }
                } else if (player.getPlaybackState() == 4) {
                    seekToWindow(player, player.getCurrentWindowIndex(), TIME_UNSET);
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

    public void seekToDefault() {
        // Needs a player; it seeks to the default position of the current window.
        seekToWindow(player, player.getCurrentWindowIndex(), TIME_UNSET);
    }

    /**
     * The layout and the back button are shown or hidden together. The full-screen play/pause
     * buttons are refreshed only while this layout is visible.
     */
    public void setFullScreenBottomLayoutVisible(boolean visible) {
        if (visible) {
            fullScreenBottomLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(VISIBLE);
        } else {
            fullScreenBottomLayout.setVisibility(View.GONE);
            backButton.setVisibility(GONE);
        }
    }

    public boolean isFullScreen() {
        // Full screen is read from the button's selected state, which this class never sets.
        return fullScreenButton.isSelected();
    }

    public View getPreImg() {
        return prevButton;
    }

    public View getNextImg() {
        return nextButton;
    }

    /**
     * Stores the gesture position, which also freezes automatic bar updates, and shows it as a
     * percentage: 30000 of 120000 gives 25. Needs a player.
     */
    public void setGestureProgress(int position) {
        gesturePendingPosition = position;
        if (player.getDuration() > 0) {
            timeBar.setProgress((int) (gesturePendingPosition * 100 / player.getDuration()));
            fullScreenTimeBar.setProgress((int) (gesturePendingPosition * 100 / player.getDuration()));
        }
    }

    /**
     * Only whether this listener is null matters, as described for the field.
     */
    public void setOnDownloadClickListener(ControlCallbacks.DownloadListener2 downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        this.backClickListener = listener;
    }

    public void setOnFsClickListener(View.OnClickListener listener) {
        this.fullScreenClickListener = listener;
    }

    public void setOnOrientationClkListener(View.OnClickListener listener) {
        this.orientationClickListener = listener;
    }

    /**
     * VR is not supported; this does nothing.
     *
     * @param listener Ignored.
     */
    public void setVrButtonListener(View.OnClickListener listener) {

    }

    /** Always returns false; VR is not supported. */
    public boolean getShowVrButton() {
        return false;
    }

    /**
     * VR is not supported; this does nothing.
     *
     * @param showVrButton Ignored.
     */
    public void setShowVrButton(boolean showVrButton) {
    }

    /**
     * updateProgress posts this again, which keeps the refresh loop going. Detach and each
     * updateProgress call remove the pending copy first.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Posted by scheduleHide and onAttachedToWindow; it runs hide() with no argument, so in full
     * screen the hide fades out.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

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
     * Stays null until setOnSpeedClickListener is called, and the speed button checks for null
     * before forwarding.
     */
    private View.OnClickListener speedClickListener;

    /**
     * Goes through performClick, so the pause follows the same onClick branch and dotting report
     * as a tap; it does nothing if the layout has no pause button.
     */
    public void pause() {
        if (pauseButton == null) {
            return;
        }
        pauseButton.performClick();
    }

    /**
     * Goes through performClick, so the play button's prepare and default-position steps run as
     * for a tap; it does nothing if the layout has no play button.
     */
    public void play() {
        if (playButton == null) {
            return;
        }
        playButton.performClick();
    }

    /**
     * Returns the download icon view found in the constructor.
     */
    public View getmDownBtn() {
        return downloadButton;
    }
}
