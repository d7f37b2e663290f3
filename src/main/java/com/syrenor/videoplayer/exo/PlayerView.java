package com.syrenor.videoplayer.exo;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.VolumeChangeObserver;
import com.syrenor.videoplayer.ui.CircleLoadingView;
import com.syrenor.videoplayer.ui.ControlCallbacks;
import com.syrenor.videoplayer.ui.DismissListener;
import com.syrenor.videoplayer.ui.GestureProgressView;
import com.syrenor.videoplayer.ui.IconProgressView;
import com.syrenor.videoplayer.ui.PlaySpeedChoosePopupMenu;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ActionThrottle;
import com.common.unit.AlphaTouchBgTextView;
import com.common.unit.AlphaTouchImageView;
import com.common.unit.AlphaTouchProgressBar;
import com.common.unit.AppHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.CancellableAnimator;
import com.common.unit.DebugConfig;
import com.common.unit.DonutProgressView;
import com.common.unit.LiveTypeSettable;
import com.common.unit.StreamInfo;
import com.common.unit.report.ReportPayload;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ResUtils;
import com.common.unit.ui.ViewAnimators;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.video.VideoDecoderGLSurfaceView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from edit mode, the view must be built with a Context that is also a PlayerHost, and the
 * inflated layout must contain every id the constructor looks up, because those lookups are used
 * directly.
 */
public class PlayerView extends FrameLayout {
    private Context context;
    private boolean useController;
    private final PlayerControlView controllerView;
    /**
     * Receives the frame grabbed by the controller's photo button, delivered on the main thread
     * with an empty share string.
     */
    public PhotoCallbackListener photoCallbackListener;
    /**
     * Receives the frame grabbed by the controller's video-cut button, delivered the same way as
     * the photo callback.
     */
    public VideoCutListener videoCutCallbackListener;
    public RenderedFirstFrameListener renderedFirstFrameListener;
    private View.OnClickListener audioClickListener;
    private View.OnClickListener moreClickListener;
    private View.OnClickListener resolutionClickListener;
    private final ImageView shutterView;
    private final View videoSurface;
    private final CircleLoadingView bufferingView;
    private final AspectRatioFrameLayout aspectRatioLayout;
    private final PlayerEventListener playerListener;
    private ExoPlayer player;
    private TextView resolutionText;
    /**
     * Position last passed to setResolutionText; the landscape resolution list uses it as the
     * selected row, and reset sets it to -1.
     */
    private int resolutionIndex;
    private List<String> resolutionLabels;
    private List<StreamInfo> resolutionsData;
    /**
     * When true, updateTrackState leaves the shutter as it is while the player has no tracks or no
     * video track.
     */
    private boolean keepContentOnReset;
    /**
     * Buffering spinner rule read by updateBuffering: 2 shows it during any buffering, 1 only
     * while playWhenReady is also true.
     */
    private int showBufferingMode;
    /**
     * The context cast to PlayerHost; it decides floating-window and local-file behaviour,
     * supplies the floating controls and moves the floating window during drags.
     */
    private PlayerHost playerHelper;
    /**
     * Unapplied rotation from the last video size callback; while it is nonzero, the listener
     * stays registered for layout changes of the surface so the rotation is applied again after
     * each resize.
     */
    private int rotationDegrees;
    private ImageView exitFloatingWButton;
    private ControlCallbacks.DottingListener dottingListener;
    private TextView speedText;
    private ProgressBar liteProgressBar;
    private TextView fullResolutionText;
    public PlayEndListener playEndListener;
    private ImageView subtitleButton;
    private ImageView replayButton;
    private FrameLayout endLayout;
    private DonutProgressView nextPlayProgress;
    /**
     * Id and URL of the upcoming video, stored by showNextPlay and handed to NextPlayListener when
     * the countdown ends or the progress ring is tapped.
     */
    private String nextVideoId;
    private String nextVideoUrl;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN; drags measure from here, and the x value
     * also picks the screen third for double taps, seek direction and brightness versus volume.
     */
    private float touchDownX;
    private float touchDownY;
    private GestureProgressView seekOverlay;
    private RelativeLayout lockOverlay;
    private RelativeLayout errorOverlay;
    private View.OnClickListener backClickListener;
    private PlayerControlView.ProgressListener progressUpdateListener;
    private PlayerErrorListener errorListener;

    private View firstEnterGuide;
    private FrameLayout nextPlayLayout;
    private TextView nextVideoTitle;
    private ImageView unlockButton;
    private TextView errorHint;
    private TextView errorButton;

    private TextView liveMark;
    private TextView liveMarkFull;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // The cast is the only way the view reaches its host, so a context that is not a
        // PlayerHost fails the constructor with a RuntimeException.
        try {
            playerHelper = (PlayerHost) context;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("context must is PlayerHelper");
        }
        playerListener = new PlayerEventListener();

        // In the layout editor, only a placeholder ImageView is added and the final fields are set
        // to null, so no player setup runs there.
        if (isInEditMode()) {
            aspectRatioLayout = null;
            shutterView = null;
            videoSurface = null;
            bufferingView = null;
            controllerView = null;
            ImageView logo = new ImageView(context);
            addView(logo);
            return;
        }

        // The layout is inflated straight into this FrameLayout, so every findViewById below
        // searches this view's own children.
        LayoutInflater.from(context).inflate(R.layout.exo_simple_player_view, this);
        // In a floating window the host supplies its own control view and binds the back buttons
        // itself; otherwise the back buttons forward to backClickListener.
        if (playerHelper.isFloatingWindow()) {

            // The host's controls are inserted one index above exo_controller, so they draw on top
            // of the standard control panel.
            exoControllerView = playerHelper.getControls();
            int controllerIndex = indexOfChild(findViewById(R.id.exo_controller));
            addView(exoControllerView.getView(), controllerIndex + 1);

            playerHelper.bindBackButton((ImageView) findViewById(R.id.exo_back_a));
            playerHelper.bindBackButton((ImageView) findViewById(R.id.exo_back_b));
            playerHelper.bindBackButton((ImageView) findViewById(R.id.exo_back_c));
            playerHelper.bindBackButton((ImageView) findViewById(R.id.exo_back_d));
            ((AlphaTouchImageView) findViewById(R.id.exo_back_d)).hide();

            // The host's rewind and forward buttons share the 15-second seek listeners used by the
            // in-layout skip buttons.
            exoControllerView.getRewindButton()
                    .setOnClickListener(doubleTapBackListener);

            exoControllerView.getForwardButton()
                    .setOnClickListener(doubleTapForwardListener);

            // Without the library file reported by AppHelper, the thin progress bar at the bottom
            // stays hidden in the floating window.
            if (!AppHelper.hasLibFile()) {
                ((AlphaTouchProgressBar) findViewById(R.id.news_video_player_lite_progress)).hide();
            }
        } else {
            // backClickListener is read at click time and may still be null, so
            // setOnBackClickListener can be called after construction; until then, a click does
            // nothing.
            findViewById(R.id.exo_back_a).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backClickListener == null) {
                        return;
                    }
                    backClickListener.onClick(v);
                }
            });
            findViewById(R.id.exo_back_b).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backClickListener == null) {
                        return;
                    }
                    backClickListener.onClick(v);
                }
            });
            findViewById(R.id.exo_back_c).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backClickListener == null) {
                        return;
                    }
                    backClickListener.onClick(v);
                }
            });
            findViewById(R.id.exo_back_d).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backClickListener == null) {
                        return;
                    }
                    backClickListener.onClick(v);
                }
            });
        }

        // A click on the lock overlay toggles the unlock button; touches on the player itself are
        // swallowed by onTouchEvent while locked is true.
        lockOverlay = (RelativeLayout) findViewById(R.id.lockOutRLayout);
        lockOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockOutClick();
            }
        });
        unlockButton = (ImageView) findViewById(R.id.unlock_image);
        unlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockControls();
            }
        });

        // The lock button in full screen locks the controls and reports the action to both
        // analytics helpers.
        findViewById(R.id.lock_image_full).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockControls();
                AnalyticsReporter.logEvent("dl_video_player_lock");
                AnalyticsFacade.setUserId("sd_videoPlayer_lock_click");
            }
        });

        // The empty listener makes the error overlay clickable, so taps on the error screen stop
        // there and do not reach the player view beneath it.
        errorOverlay = (RelativeLayout) findViewById(R.id.errorOutRLayout);
        errorOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Pixel sizes for 6 dp and 24 dp, reused below for the refresh icon and the live-mark dot.
        int d6 = AppHelper.dpToPx(getContext(), 6);
        int d24 = AppHelper.dpToPx(getContext(), 24);

        errorButton = (TextView) findViewById(R.id.errorTv);
        errorHint = (TextView) findViewById(R.id.errorHintTv);

        // The refresh icon is given explicit 24 dp bounds because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws a drawable at the bounds it already has.
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.svg_icon_refresh);
        errorButton.setCompoundDrawablePadding(d6);
        d.setBounds(0, 0, d24, d24);
        errorButton.setCompoundDrawables(d, null, null, null);

        Drawable drawable = AppHelper.createRoundedDrawable(0xffff0000, d6);
        errorButton.setBackground(drawable);

        String textBut = errorButton.getText().toString();
        int textWidth = AppHelper.measureTextWidth(textBut, errorButton.getPaint());

        int d105 = AppHelper.dpToPx(getContext(), 105);

        // The left padding is half of 105 dp minus the text width, the 24 dp icon and twice 6 dp;
        // at density 1 with 60 px of text that is (105 - 60 - 24 - 12) / 2 = 4 px.
        errorButton.setPadding((d105 - textWidth - d24 - d6 * 2) / 2, 0, 0, 0);

        // Both audio-only buttons forward to audioClickListener, and a click does nothing while
        // that listener is unset.
        findViewById(R.id.exo_audio_only).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioClickListener == null) {
                    return;
                }
                audioClickListener.onClick(v);
            }
        });
        findViewById(R.id.exo_audio_only_full).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioClickListener == null) {
                    return;
                }
                audioClickListener.onClick(v);
            }
        });
        findViewById(R.id.exo_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener == null) {
                    return;
                }
                moreClickListener.onClick(v);
            }
        });
        // The small-screen and full-screen skip buttons share the same two listeners, which each
        // seek 15 seconds.
        findViewById(R.id.exo_prev15_sec).setOnClickListener(doubleTapBackListener);
        findViewById(R.id.exo_full_prev15_sec).setOnClickListener(doubleTapBackListener);
        findViewById(R.id.exo_next15_sec).setOnClickListener(doubleTapForwardListener);
        findViewById(R.id.exo_full_next15_sec).setOnClickListener(doubleTapForwardListener);

        // The resolution label gets a transparent rounded background with a white 2 dp border
        // through its own setSelfBackground method.
        resolutionText = (TextView) findViewById(R.id.exo_resolution);
        ((AlphaTouchBgTextView) resolutionText).setSelfBackground(AppHelper.createBorderDrawable(Color.TRANSPARENT,
                AppHelper.dpToPx(context, 8), AppHelper.dpToPx(context, 2), Color.WHITE));
        resolutionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resolutionClickListener == null) {
                    return;
                }
                resolutionClickListener.onClick(v);
            }
        });

        exitFloatingWButton = (ImageView) findViewById(R.id.exit_full_floatingW);
        // Both exit-to-floating-window buttons share one listener that hands the click to the
        // host.
        OnClickListener exitFloatingWButtonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerHelper == null) {
                    return;
                }
                playerHelper.onClickToFloatingW(v);
            }
        };
        findViewById(R.id.exit_floatingW).setOnClickListener(exitFloatingWButtonListener);
        exitFloatingWButton.setOnClickListener(exitFloatingWButtonListener);

        // The full-screen speed label opens the speed list (in landscape) or runs the host's speed
        // runnable.
        speedText = (TextView) findViewById(R.id.full_screen_speed_text);
        speedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedMenu();
            }
        });
        // The full-screen resolution label opens the resolution list and reports whether the
        // source is a local file.
        fullResolutionText = (TextView) findViewById(R.id.full_screen_resolution);
        fullResolutionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolutionMenu();

                AnalyticsReporter.logEventWithParam("dl_video_player_quality", "from", playerHelper.isLocalFile()
                        ? "file" : "flowFull");
            }
        });
        // The subtitle button opens the subtitle list and reports the source type;
        // showSubtitleMenu ignores the click until setSubtitleButtonVisible(true) is called.
        subtitleButton = (ImageView) findViewById(R.id.full_screen_subtitle);
        subtitleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubtitleMenu();

                AnalyticsReporter.logEventWithParam("dl_video_player_cc", "from", playerHelper.isLocalFile()
                        ? "file" : "flowFull");
            }
        });
        endLayout = (FrameLayout) findViewById(R.id.exo_end_layouyt);
        nextPlayLayout = (FrameLayout) findViewById(R.id.exo_nextPlay_out);
        nextVideoTitle = (TextView) findViewById(R.id.next_video_title);
        replayButton = (ImageView) findViewById(R.id.exo_rePlay);
        nextPlayProgress = (DonutProgressView) findViewById(R.id.exo_nextPlay_progress);

        // The end screen consumes every touch so the player underneath gets none; in a floating
        // window, a drag on it moves the window.
        endLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    playerHelper.isFloatingWindow();
                    return true;

                // The first move after a down only records the start point; later moves pass the
                // previous and current raw points to moveWindow and then advance the start point.
                case MotionEvent.ACTION_MOVE:
                    if (playerHelper.isFloatingWindow()) {
                        if (dragging) {
                            playerHelper.moveWindow(
                                    lastDragX,
                                    lastDragY,
                                    event.getRawX(),
                                    event.getRawY()
                                            );
                            lastDragX = event.getRawX();
                            lastDragY = event.getRawY();
                        } else {
                            dragging = true;
                            lastDragX = event.getRawX();
                            lastDragY = event.getRawY();
                        }
                    }
                    return true;

                // The drag-end callback is sent only when a drag took place in a floating window,
                // so a plain tap on the end screen sends nothing.
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (playerHelper.isFloatingWindow()) {
                            playerHelper.onWindowDragEnd();
                        }
                    }
                    return true;
                }
                return true;
            }
        });

        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onReplayClick();
            }
        });
        // Tapping the countdown ring cancels the countdown first, so its end callback cannot start
        // the next video a second time.
        nextPlayProgress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelProgressAnimator();
                onNextPlayFinished();
            }
        });

        // For local files the subtitle and full-screen resolution buttons are removed, and the
        // neighbouring buttons get smaller right margins to close the gap.
        if (playerHelper.isLocalFile()) {
            // Local files: hide the subtitle and resolution buttons and adjust margins
            RelativeLayout.LayoutParams audioOnlyLp = (RelativeLayout.LayoutParams) findViewById(R.id.exo_audio_only_full).getLayoutParams();
            audioOnlyLp.rightMargin = AppHelper.dpToPx(getContext(), 14);

            // Alpha is also set to 0, so a later call that only makes these views visible still
            // leaves them unseen.
            subtitleButton.setAlpha(0);
            subtitleButton.setVisibility(GONE);
            fullResolutionText.setAlpha(0);
            fullResolutionText.setVisibility(GONE);

            FrameLayout.LayoutParams exitFloatingWIc = (FrameLayout.LayoutParams) exitFloatingWButton.getLayoutParams();
            exitFloatingWIc.rightMargin = AppHelper.dpToPx(getContext(), 4);
        }

        // Both live marks share one background and one 6 dp dot drawable; they are shown only by
        // setLiveStreaming(true).
        liveMark = (TextView) findViewById(R.id.live_mark);
        liveMarkFull = (TextView) findViewById(R.id.live_mark_full);
        Drawable markBg = AppHelper.createRoundedDrawable(0x61000000, AppHelper.dpToPx(getContext(), 2));
        Drawable markIc = AppHelper.createRoundedDrawable(0xfff44436, AppHelper.dpToPx(getContext(), 3));
        markIc.setBounds(0, 0, d6, d6);
        liveMark.setCompoundDrawablePadding(d6);
        liveMark.setCompoundDrawables(markIc, null, null, null);
        liveMark.setBackground(markBg);
        liveMarkFull.setCompoundDrawables(markIc, null, null, null);
        liveMarkFull.setCompoundDrawablePadding(d6);
        liveMarkFull.setBackground(markBg);

        // Focus goes to children first, so a focused control panel sees key events before this
        // view.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // The starting brightness is the system setting on its 0 to 255 scale, or 125 if the
        // setting cannot be read; brightness drags start from this value.
        currentBrightness = getCurSystemBrightnessValue();

        // Resize mode 0 is applied to the content frame at start; setResizeMode can change it
        // later.
        AspectRatioFrameLayout contentFrame = findViewById(R.id.exo_content_frame);
        aspectRatioLayout = contentFrame;
        if (contentFrame != null) {
            setContentFrameResizeMode(contentFrame, 0);
        }

        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            // The subtitle view takes the user's system caption style and text size.
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }

        shutterView = findViewById(R.id.exo_shutter);

        // The video renders into a TextureView created here and added at index 0 of the content
        // frame, so it draws beneath the frame's other children; without a frame there is no
        // surface.
        if (aspectRatioLayout != null) {
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            TextureView textureView = new TextureView(context);
            textureView.setLayoutParams(params);
            aspectRatioLayout.addView(textureView, 0);
            videoSurface = textureView;
        } else {
            videoSurface = null;
        }

        this.bufferingView = null;
        // lastBufferingView is the layout's loading spinner, and showBufferingView and
        // hideBufferingView drive it from the player's buffering state.
        lastBufferingView = findViewById(R.id.exo_buffering);
        if (this.bufferingView != null) {
            this.bufferingView.setVisibility(GONE);
            this.bufferingView.stop();
        }
        this.showBufferingMode = 1;

        liteProgressBar = (ProgressBar) findViewById(R.id.news_video_player_lite_progress);

        // touchSlop is the distance a finger must move before a touch counts as a drag rather than
        // a tap.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // 声音控制
        volumeObserver = new VolumeChangeObserver(context);
        // The observer keeps currentVolume in step with volume changes made outside this view,
        // such as hardware keys; stop() unregisters it.
        volumeObserver.registerReceiver();
        volumeObserver.setVolumeListener(new VolumeChangeObserver.Companion.VolumeListener() {
            @Override
            public void onVolumeChanged(int currentVolume) {
                PlayerView.this.currentVolume = currentVolume;
            }
        });

        // maxVolume and currentVolume are in steps of the music stream, the scale that
        // adjustVolume works in.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // In a floating window the control panel starts disabled and transparent, and
        // setControlsEnabled(true) does nothing there.
        controllerView = (PlayerControlView) findViewById(R.id.exo_controller);
        if (playerHelper.isFloatingWindow()) {
            setControlsEnabled(false);
        }
        controllerView.setProgressUpdateListener(new PlayerControlView.ProgressListener() {
            @Override
            public void onProgress(long position, long bufferedPosition) {
                // During a drag seek the bar already shows the target position, so regular
                // progress updates are ignored until the seek is committed or dropped.
                if (pendingSeekPosition != -1) {
                    return;
                }

                // Both bars use percent of the duration: a position of 30000 ms in a 120000 ms
                // video gives 25.
                liteProgressBar.setProgress((int) (position * 100 / player.getDuration()));
                liteProgressBar.setSecondaryProgress((int) (bufferedPosition * 100 / player.getDuration()));

                if (progressUpdateListener != null) {
                    progressUpdateListener.onProgress(position, bufferedPosition);
                }
            }
        });
        // The thin bottom bar is hidden in full screen and whenever the control panel shows, so
        // only one progress bar is seen at a time.
        controllerView.addVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (controllerView.isFullScreen()) {
                    liteProgressBar.setVisibility(INVISIBLE);
                } else {
                    liteProgressBar.setVisibility(controllerView.isVisible() ? INVISIBLE : VISIBLE);
                }
            }
        });
        controllerView.setOnPhotoClickListener(new PlayerControlView.PhotoClickListener() {
            @Override
            public void onPhotoClick(View view) {
                // The shared throttle drops repeated taps that come too close together.
                if (!ActionThrottle.getInstance().isReady()) {
                    return;
                }

                // The frame is copied from the TextureView off the main thread; the player is
                // paused and the listener called back on the main thread.
                TaskScheduler.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (videoSurface == null || !(videoSurface instanceof TextureView)) {
                            return;
                        }
                        final Bitmap bitmap = ((TextureView) videoSurface).getBitmap();
                        if (bitmap == null) return;

                        if (photoCallbackListener != null) {
                            TaskScheduler.post(new Runnable() {
                                @Override
                                public void run() {
                                    controllerView.pause();
                                    photoCallbackListener.onPhotoCallbackListener("", bitmap);
                                }
                            });
                        }
                    }
                });
            }
        });
        // Works like the photo button but notifies videoCutCallbackListener.
        controllerView.setOnVideoCutClickListener(new PlayerControlView.VideoCutListener() {
            @Override
            public void onVideoCutClick(View view) {
                if (!ActionThrottle.getInstance().isReady()) {
                    return;
                }

                TaskScheduler.postBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (videoSurface == null || !(videoSurface instanceof TextureView)) {
                            return;
                        }
                        final Bitmap bitmap = ((TextureView) videoSurface).getBitmap();
                        if (bitmap == null) return;

                        if (videoCutCallbackListener != null) {
                            TaskScheduler.post(new Runnable() {
                                @Override
                                public void run() {
                                    controllerView.pause();
                                    videoCutCallbackListener.onVideoCutCallbackListener("", bitmap);
                                }
                            });
                        }
                    }
                });
            }
        });

        hdrLottie = (LottieAnimationView) findViewById(R.id.lottieHdr);
        hdrLine = findViewById(R.id.vHdrLine);
        hdrButton = (AlphaTouchImageView) findViewById(R.id.tvRender);
        fakePlayerView = findViewById(R.id.viewPlayerFake);
        hdrButton.setVisibility(VISIBLE);

        // The HDR button shakes on startup only while the stored show count allows it; see
        // animateHdrHint.
        animateHdrHint();

        // Each tap flips the HDR state through toggleHdr and reports the new state as on or off.
        hdrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHdr(true);

                ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                segment.setAction(hdrEnabled ? "on" : "off");
                AnalyticsFacade.registerListener("sd_videoPlayer_hdr_click", segment);
            }
        });

        // When the content frame changes size, an existing HDR renderer is bound to the surface
        // again with the new size.
        aspectRatioLayout.setOnSizeChangedInf(new AspectRatioFrameLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(final int widthContentFrame, final int heightContentFrame) {
                PlayerView.this.onVideoSizeChanged(widthContentFrame, heightContentFrame);
            }
        });

        firstEnterGuide = findViewById(R.id.first_enter_full_screen_layout);

        // initSpeedMenu reads controllerView, so it must run after controllerView has been
        // assigned above.
        initSpeedMenu();

        // Confirming the full-screen guide saves that it was seen, removes it, shows the controls
        // and resumes playback.
        findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFirstEnterGuide();
                if (controllerView != null) {
                    controllerView.play();
                }
            }
        });

        // The control panel hides itself 3000 ms after it is shown, unless setControllerShowing
        // asks for it to stay.
        controllerShowTimeoutMs = controllerView == null ? 0 : 3000;
        controllerHideOnTouch = true;
        controllerAutoShow = true;
        controllerHideDuringAds = true;
        useController = controllerView != null;

        updateContentDescription();

        // Registering the shared listener keeps the content description matched to whether the
        // control panel is showing.
        if (this.controllerView != null) this.controllerView.addVisibilityListener(playerListener);
    }

    private View getSurfaceView() {
        return videoSurface;
    }

    /**
     * Shakes the HDR button at most twice across app runs: each run stores the count plus one, and
     * the method returns once the count is above 1 (counts 0 and 1 shake, 2 stops).
     */
    private void animateHdrHint() {
        if (hdrButton == null) {
            return;
        }

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context == null
                ? hdrButton.getContext() : context);
        if (appPreferences != null) {
            int hdrShowCount = appPreferences.getInt("hdr-lottie", 0);
            if (hdrShowCount > 1) {
                return;
            }
        }

        // A shake lasting 2000 ms that starts after 600 ms and plays once.
        ObjectAnimator compareIcAnimator = ViewAnimators.shake(hdrButton, 1.5f, 5f);
        compareIcAnimator.setDuration(2000);
        compareIcAnimator.setRepeatCount(0);
        compareIcAnimator.setStartDelay(600);
        compareIcAnimator.start();

        SharedPreferences appPreferences2 = PreferenceManager.getDefaultSharedPreferences(context == null
                ? hdrButton.getContext() : context);
        // The count is read again and stored plus one; apply writes it in the background and
        // commit writes it at once.
        int hdrShowCount = appPreferences2.getInt("hdr-lottie", 0);
        SharedPreferences.Editor editor = appPreferences2.edit();
        editor.putInt("hdr-lottie", hdrShowCount + 1);
        editor.apply();
        editor.commit();
    }

    private boolean floatingWHintShown = false;

    /**
     * Shakes the floating-window exit button once per view instance and does nothing if the layout
     * lacks that button.
     */
    public void animateFloatingWHint() {
        if (floatingWHintShown) {
            return;
        }
        if (findViewById(R.id.fl_exit_floatingW) == null) {
            return;
        }

        ObjectAnimator compareIcAnimator = ViewAnimators.shake(findViewById(R.id.fl_exit_floatingW), 1f, 5f);
        compareIcAnimator.setDuration(2000);
        compareIcAnimator.start();
        floatingWHintShown = true;
    }

    /**
     * Shows or hides both containers of the exit-floating-window buttons together.
     */
    public void setFloatingWVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.rd_exit_floatingW).setVisibility(VISIBLE);
            findViewById(R.id.rd_exit_full_floatingW).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.rd_exit_floatingW).setVisibility(GONE);
            findViewById(R.id.rd_exit_full_floatingW).setVisibility(GONE);
        }
    }

    public void showExitFullButton() {
        ((ImageView) findViewById(R.id.exo_back_d)).setVisibility(VISIBLE);
    }

    public ProgressBar getLiteProgressBar() {
        return liteProgressBar == null ? null : liteProgressBar;
    }

    public PlayerControlView getControllerView() {
        return controllerView;
    }

    public void setOnPhotoCallbackListener(PhotoCallbackListener listener) {
        photoCallbackListener = listener;
    }

    public void setOnVideoCutCallbackListener(VideoCutListener listener) {
        videoCutCallbackListener = listener;
    }

    /**
     * Must be called when playback ends for good, because it unregisters the volume receiver
     * registered in the constructor and stops the control panel.
     */
    public void stop() {
        if (volumeObserver != null) {
            volumeObserver.unregisterReceiver();
        }
        if (controllerView != null) {
            controllerView.stop();
        }
    }

    public void setExitFullScreenVisible(boolean exitFullScreenVisible) {
        if (controllerView != null) {
            controllerView.setExitFullScreenVisible(exitFullScreenVisible);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Must run on the main thread with a player whose application looper is the main looper; the
     * assertions throw otherwise.
     */
    public void setPlayer(ExoPlayer player) {
        com.google.android.exoplayer2.util.Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        com.google.android.exoplayer2.util.Assertions.checkArgument(player == null
                || player.getApplicationLooper() == Looper.getMainLooper());
        // Passing the same player again does nothing, so listeners are never attached twice
        // through this method.
        if (this.player == player) {
            return;
        }
        // The old player loses every listener and the video surface before the new one is
        // attached, so it no longer draws into this view or sends events.
        if (this.player != null) {
            this.player.removeListener((Player.EventListener) playerListener);
            ExoPlayer.VideoComponent oldVideoComponent = this.player.getVideoComponent();
            if (oldVideoComponent != null) {
                oldVideoComponent.removeVideoListener(playerListener);
                // The surface is detached by its concrete type; VideoDecoderGLSurfaceView is a
                // SurfaceView and is checked first, though both branches call the same method.
                if (videoSurface instanceof TextureView) {
                    oldVideoComponent.clearVideoTextureView((TextureView) videoSurface);
                } else if (videoSurface instanceof VideoDecoderGLSurfaceView) {
                    oldVideoComponent.clearVideoSurfaceView((SurfaceView) videoSurface);
                } else if (videoSurface instanceof SurfaceView) {
                    oldVideoComponent.clearVideoSurfaceView((SurfaceView) videoSurface);
                }
            }
            ExoPlayer.TextComponent oldTextComponent = this.player.getTextComponent();
            if (oldTextComponent != null) {
                oldTextComponent.removeTextOutput(playerListener);
            }
        }
        this.player = player;
        if (hasController()) {
            controllerView.setPlayer(player);
        }

        // Subtitles from the previous player are cleared so they are not left on screen.
        if (subtitleView != null) {
            subtitleView.setCues(null);
        }

        // The buffering, playback and shutter state are refreshed for the new player before its
        // listeners are attached.
        updateBuffering("setPlayer");
        onPlaybackChanged();
        updateTrackState(true);
        if (player != null) {
            // The new player renders into the same surface and reports video size, first frame,
            // cues and state to playerListener.
            ExoPlayer.VideoComponent newVideoComponent = player.getVideoComponent();
            if (newVideoComponent != null) {
                if (videoSurface instanceof TextureView) {
                    newVideoComponent.setVideoTextureView((TextureView) videoSurface);
                } else if (videoSurface instanceof VideoDecoderGLSurfaceView) {
                    newVideoComponent.setVideoSurfaceView((SurfaceView) videoSurface);
                } else if (videoSurface instanceof SurfaceView) {
                    newVideoComponent.setVideoSurfaceView((SurfaceView) videoSurface);
                }
                newVideoComponent.addVideoListener(playerListener);
            }
            ExoPlayer.TextComponent newTextComponent = player.getTextComponent();
            if (newTextComponent != null) {
                newTextComponent.addTextOutput(playerListener);
            }
            player.addListener((Player.EventListener) playerListener);
        } else {
            // With no player set, the control panel is hidden.
            setControllerShown();
        }
    }

    /**
     * Attaches the video surface to the current player again.
     * Returns false if there is no surface or the player already renders to it.
     */
    public boolean rebindVideoSurface() {
        if (videoSurface == null) {
            return false;
        }

        // The player must already be set, because it is read here without a null check; the
        // surface is attached and the video listener added again.
        ExoPlayer.VideoComponent newVideoComponent = player.getVideoComponent();
        if (newVideoComponent != null) {
            if (videoSurface instanceof TextureView) {
                newVideoComponent.setVideoTextureView((TextureView) videoSurface);
            } else if (videoSurface instanceof VideoDecoderGLSurfaceView) {
                newVideoComponent.setVideoSurfaceView((SurfaceView) videoSurface);
            } else if (videoSurface instanceof SurfaceView) {
                newVideoComponent.setVideoSurfaceView((SurfaceView) videoSurface);
            }
            newVideoComponent.addVideoListener(playerListener);
        }

        return true;
    }

    /**
     * Created by the first HDR toggle that finds a video format, and set back to null only by
     * releaseVideoComposer.
     */
    private ExoVideoController videoComposer;
    private boolean hdrEnabled = false;
    /**
     * Controls supplied by the host in a floating window; otherwise null. toggleController
     * notifies them of taps.
     */
    private PlayerControls exoControllerView;

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public boolean hasVideoComposer() {
        return videoComposer != null;
    }

    /**
     * Called by the HDR button; it flips the HDR flag and plays the transition animation.
     */
    public void toggleHdr(boolean updateStatus) {
        updateHdr(updateStatus, true);
    }

    /**
     * Sets up or toggles the HDR renderer. updateStatus flips hdrEnabled and may start the
     * transition animation; hasAnimate false makes a new renderer show the full effect at once.
     * Any exception is caught and logged, which can leave the flag changed without the renderer
     * following.
     */
    public void updateHdr(boolean updateStatus, boolean hasAnimate) {
        try {
            boolean changedState = false;
            // Before the first HDR renderer exists, the player must already report a video format,
            // because its width and height size the renderer.
            if (videoComposer == null && ((SimpleExoPlayer) getPlayer()).getVideoFormat() == null) {
                return;
            }
            // Only a call that updates the state flips hdrEnabled; calls from the first-frame
            // callback keep it.
            if (updateStatus) {
                if (hdrEnabled) {
                    changedState = false;
                    hdrEnabled = false;
                } else {
                    changedState = true;
                    hdrEnabled = true;
                }
            }

            int widthContentFrame = aspectRatioLayout.getWidth();

            // The renderer is sized to the TextureView, not the content frame; the frame width is
            // only logged.
            int widthContentFrameFake = videoSurface.getWidth();
            int heightContentFrame = videoSurface.getHeight();
            Logger.d("mtest", "initVideoComposer videoComposer: " + videoComposer + "  widthContentFrame: " + widthContentFrame);
            if (videoComposer == null) {
                // 第一次打开hdr
                int widthVideo = ((SimpleExoPlayer) getPlayer()).getVideoFormat().width;
                int heightVideo = ((SimpleExoPlayer) getPlayer()).getVideoFormat().height;

                // First use: the renderer is built for the decoded video size, attached, bound to
                // the TextureView and given that size for image quality.
                videoComposer = new ExoVideoController();
                videoComposer.init(context, (SimpleExoPlayer) getPlayer(),
                        widthVideo, heightVideo,
                        widthVideo, heightVideo);

                videoComposer.attachRenderer();
                videoComposer.bindSurface(true, (TextureView) videoSurface, widthContentFrameFake, heightContentFrame);
                videoComposer.applyImageQuality(widthVideo, heightVideo);

                if (!hasAnimate) {
                    // Progress 1 jumps to the end of the transition, for callers that want no
                    // animation.
                    videoComposer.setTransitionProgress(1f);
                }

                if (!updateStatus) {
                    // 不用闪
                } else {
                    hdrButton.setImageResource(R.drawable.ic_icon_hdr_on);
                    changedState = true;
                }
            } else {
                // 第二次开关hdr
                if (videoComposer.getCurrentPosition() > 0) {
                    videoComposer.setMuted(hdrEnabled);
                }
                if (!updateStatus) {
                    // 不用闪
                } else {
                    if (!hdrEnabled) {
                        hdrButton.setImageResource(R.drawable.ic_icon_hdr);
                        changedState = false;
                    } else {
                        hdrButton.setImageResource(R.drawable.ic_icon_hdr_on);
                        changedState = true;
                    }
                }
            }
            AnalyticsReporter.logEventWithParam("dl_video_player_hdr", "type", hdrEnabled ? "open" : "close");

            // The animation plays only for a user toggle that turned HDR on; turning it off
            // changes only the icon and flag.
            if (changedState && updateStatus) {
                // The orientation decides which layout the HDR animation uses, passed as the
                // landscape flag.
                boolean orientationH = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (orientationH) {
                    Logger.d("mtest", " landscape");
                    orientationH = true;
                } else {
                    Logger.d("mtest", " portrait");
                    orientationH = false;
                }

                boolean playAnimation = videoComposer.playHdrAnimation(hdrLottie, hdrLine,
                        widthContentFrameFake,
                        orientationH, new ExoVideoController.HdrAnimationListener() {
                            @Override
                            public void onHdrAnimationFinished() {
                                // When the animation ends, the controls are hidden without
                                // animation, and 300 ms later the full-screen bottom bar is shown
                                // again.
                                getControllerView().hideWithAnimation(false);

                                TaskScheduler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getControllerView().setFullScreenBottomLayoutVisible(true);
                                    }
                                }, 300);
                            }
                        });

                // The bottom bar is hidden only if the renderer reports that the animation really
                // started, so it is not left hidden with nothing to bring it back.
                if (playAnimation) {
                    // 播放 hdr 动画期间 隐藏下部控件
                    getControllerView().setFullScreenBottomLayoutVisible(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("mtest", "initVideoComposer error: " + e.getMessage());
        }
    }

    /**
     * Pauses the HDR renderer without releasing it; releaseVideoComposer frees it.
     */
    public void stopVideoComposer() {
        if (videoComposer != null) {
            videoComposer.pause();
        }
    }

    /**
     * Called with the content frame's new size; zero or negative sizes and a missing renderer are
     * ignored.
     */
    public void onVideoSizeChanged(int widthContentFrame, int heightContentFrame) {
        if (widthContentFrame <= 0 || heightContentFrame <= 0) {
            return;
        }

        if (videoComposer == null) {
            return;
        }

        videoComposer.bindSurface(true, (TextureView) videoSurface,
                widthContentFrame, heightContentFrame);
    }

    /**
     * Drops the pending seek, lock and buffering callbacks and detaches the player, so a destroyed
     * screen's view keeps no player or listener alive.
     */
    public void releaseResources() {
        // The pending seek, lock-hint and buffering-toast runnables are removed before the player
        // is detached.
        removeCallbacks(hideSeekRunnable);
        removeCallbacks(hideLockRunnable);
        removeCallbacks(playerListener.bufferingToastRunnable);
        setPlayer(null);
    }

    /**
     * Releases the HDR renderer and clears the field, so the next toggle builds a new one.
     */
    public void releaseVideoComposer() {
        if (videoComposer == null) {
            return;
        }

        videoComposer.release();
        videoComposer = null;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A SurfaceView child is given the same visibility as this view; the TextureView used here
        // needs no such call.
        if (videoSurface instanceof SurfaceView) {
            videoSurface.setVisibility(visibility);
        }
    }

    /**
     * Requires the content frame from the layout; the assertion throws in edit mode, where the
     * frame is null.
     */
    public void setResizeMode(int resizeMode) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(aspectRatioLayout);
        aspectRatioLayout.setResizeMode(resizeMode);
    }

    public int getResizeMode() {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(aspectRatioLayout);
        return aspectRatioLayout.getResizeMode();
    }

    public boolean getUseController() {
        return useController;
    }

    /**
     * Enabling requires a control panel; disabling hides the panel and detaches it from the
     * player, and enabling attaches it again.
     */
    public void setUseController(boolean useController) {
        com.google.android.exoplayer2.util.Assertions.checkState(!useController || controllerView != null);
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (hasController()) {
            controllerView.setPlayer(player);
        } else if (controllerView != null) {
            controllerView.hideWithAnimation();
            controllerView.setPlayer(null);
        }
        updateContentDescription();
    }

    public void setShutterBitmap(Bitmap bitmap) {
        if (shutterView != null) {
            shutterView.setImageBitmap(bitmap);
        }
    }

    public void setShutterDrawable(Drawable drawable) {
        if (shutterView != null) {
            shutterView.setImageDrawable(drawable);
            // The new image is shown with the scale animation from the resources.
            Animation scale = AnimationUtils.loadAnimation(shutterView.getContext(), R.anim.scale);
            shutterView.startAnimation(scale);
        }
    }

    public void setShutterAlpha(boolean show) {
    }

    /**
     * Copies the current video frame into the shutter view; if that fails, for example because
     * there is no TextureView, the shutter image is cleared instead.
     */
    public void captureSnapshot() {
        try {
            Bitmap bitmap = ((TextureView) videoSurface).getBitmap();
            if (shutterView != null) {
                shutterView.clearAnimation();
                shutterView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (shutterView != null) {
                shutterView.clearAnimation();
                shutterView.setImageBitmap(null);
            }
        }
    }

    /**
     * Changing the flag reapplies the track rules at once, without forcing the shutter open.
     */
    public void setKeepContentOnPlayerReset(boolean keepContentOnReset) {
        if (this.keepContentOnReset != keepContentOnReset) {
            this.keepContentOnReset = keepContentOnReset;
            updateTrackState(false);
        }
    }

    /**
     * Changing the mode reapplies the buffering rule at once.
     */
    public void setShowBuffering(int showBufferingMode) {
        if (this.showBufferingMode != showBufferingMode) {
            this.showBufferingMode = showBufferingMode;
            updateBuffering("setShowBuffering");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When player.isPlayingAd() is true, key events skip the controller handling below.
        if (player != null && player.isPlayingAd()) {
            return super.dispatchKeyEvent(event);
        }
        // A direction key while the control panel is hidden only brings the panel up; the key is
        // consumed and not passed on.
        boolean isDpadView = isDirectionKey(event.getKeyCode());
        if (isDpadView && hasController() && !controllerView.isVisible()) {
            showControllerTemporarily(true);
        } else {
            // Otherwise the key goes to the control panel, then to the normal dispatch; if neither
            // handles it, false is returned, but a direction key still shows the panel.
            if (!dispatchToController(event) && !super.dispatchKeyEvent(event)) {
                if (isDpadView && hasController()) {
                    showControllerTemporarily(true);
                }
                return false;
            }
            showControllerTemporarily(true);
        }
        return true;
    }

    /**
     * Returns false when the control panel is disabled, so the caller falls back to normal key
     * dispatch.
     */
    public boolean dispatchToController(KeyEvent event) {
        return hasController() && controllerView.handleKeyEvent(event);
    }

    /**
     * Shows the control panel, to stay up only when the player is idle, ended or missing.
     */
    public void showControllerDefault() {
        setControllerShowing(shouldShowControllerNow());
    }

    /**
     * Despite its name this hides the control panel; the optional flag is passed to
     * hideWithAnimation.
     */
    public void setControllerShown(boolean... mode) {
        if (controllerView != null) {
            controllerView.hideWithAnimation(mode);
        }
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    /**
     * A new timeout takes effect at once if the panel is showing, because it is shown again with
     * the new value.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        if (controllerView.isVisible()) {
            showControllerDefault();
        }
    }

    public boolean getControllerHideOnTouch() {
        return controllerHideOnTouch;
    }

    /**
     * Changes the description read out for the view, since it says whether touching hides the
     * controls.
     */
    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        this.controllerHideOnTouch = controllerHideOnTouch;
        updateContentDescription();
    }

    public boolean getControllerAutoShow() {
        return controllerAutoShow;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public void setControllerHideDuringAds(boolean controllerHideDuringAds) {
        this.controllerHideDuringAds = controllerHideDuringAds;
    }

    /**
     * Keeps at most one external visibility listener: the previous one is removed before the new
     * one is added.
     */
    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        if (this.controllerVisibilityListener == listener) {
            return;
        }
        if (this.controllerVisibilityListener != null) {
            controllerView.removeVisibilityListener(this.controllerVisibilityListener);
        }
        this.controllerVisibilityListener = listener;
        if (listener != null) {
            controllerView.addVisibilityListener(listener);
        }
    }

    /**
     * This and the following setters assert that the control panel exists and pass the value
     * straight to it.
     */
    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setPlaybackPreparer(playbackPreparer);
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setControlDispatcher(controlDispatcher);
    }

    public void setRewindIncrementMs(int rewindMs) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setRewindIncrementMs(rewindMs);
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setFastForwardIncrementMs(fastForwardMs);
    }

    public void setRepeatToggleModes(int repeatToggleModes) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setRepeatToggleModes(repeatToggleModes);
    }

    public void setShowShuffleButton(boolean showShuffleButton) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setShowShuffleButton(showShuffleButton);
    }

    public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
        controllerView.setShowMultiWindowTimeBar(showMultiWindowTimeBar);
    }

    public void setAspectRatioListener(AspectRatioFrameLayout.OnAspectRatioChangeListener listener) {
        com.google.android.exoplayer2.util.Assertions.checkNotNull(aspectRatioLayout);
        aspectRatioLayout.setAspectRatioListener(listener);
    }

    public View getVideoSurfaceView() {
        return videoSurface;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shared by the player's touch handler and the end screen's touch listener; set once a move
     * passes the touch slop and reset on each down.
     */
    private boolean dragging = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Time of the previous tap in ms; handleDoubleTap counts a tap as part of a double tap when it
     * comes within doubleTapIntervalMs of the one before.
     */
    private long lastTapTime;
    /**
     * Number of quick taps after the first one. Each counts 15 seconds of seek; 0 means no double
     * tap is pending, which also stops the delayed single click.
     */
    private int tapCount;

    /**
     * Set on each down and cleared when the up is handled as a tap, so only a touch that did not
     * drag leads to a click or a double tap.
     */
    private boolean pendingClick;
    /**
     * Target position in ms of a drag seek not yet applied, or -1 when none is pending; while it
     * is set, regular progress updates are ignored.
     */
    private int pendingSeekPosition = -1;
    private PlaySpeedChoosePopupMenu speedMenu;
    VolumeChangeObserver volumeObserver;
    /**
     * Brightness and volume at the last down; drags add their offset to these values.
     */
    private int touchStartBrightness;
    private int touchStartVolume;

    private int touchSlop;

    private IconProgressView volumeOverlay, brightnessOverlay;
    AudioManager audioManager;
    private int touchStartProgress;
    private int maxVolume;
    private int currentVolume;
    /**
     * System brightness on a 0 to 255 scale, read at construction and then updated by each
     * brightness drag.
     */
    private int currentBrightness = -1;
    /**
     * Two taps more than 200 ms apart are not treated as a double tap.
     */
    private int doubleTapIntervalMs = 200;
    private float lastDragX;
    private float lastDragY;

    private CircleLoadingView lastBufferingView;

    private int controllerShowTimeoutMs;
    private boolean controllerHideOnTouch;
    private boolean controllerAutoShow;
    private boolean controllerHideDuringAds;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every touch is consumed, so nothing behind the view reacts and no gesture
        // runs.
        if (locked) {
            return true;
        }

        if (!hasController() || player == null || locked) {
            return false;
        }
        // Any touch closes an open speed popup, which makes the popup's dismiss listener apply the
        // chosen speed.
        if (speedMenu != null && speedMenu.getVisibility() == VISIBLE) {
            speedMenu.setVisibility(GONE);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragging = false;
            pendingClick = true;
            // A down more than 90 px to the side of the previous one starts a new tap sequence, so
            // quick taps on opposite sides do not add up.
            if (Math.abs(event.getRawX() - touchDownX) > 90f) {
                tapCount = 0;
            }
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
            // The start position in percent: 45000 ms of a 180000 ms video gives 25, and
            // adjustProgress moves from this value.
            touchStartProgress = (int) (player.getCurrentPosition() * 100 / player.getDuration());
            touchStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            touchStartBrightness = currentBrightness;

            playerHelper.isFloatingWindow();
            return true;
        // A touch becomes a drag once either axis moves past touchSlop; later moves then move the
        // floating window or, in the normal view, drive the full-screen gestures unless the video
        // is live or the guide is showing.
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                if (playerHelper.isFloatingWindow()) {
                    playerHelper.moveWindow(
                            lastDragX,
                            lastDragY,
                            event.getRawX(),
                            event.getRawY()
                                    );

                    lastDragX = event.getRawX();
                    lastDragY = event.getRawY();
                } else {
                    if (!liveStreaming && firstEnterGuide.getVisibility() != VISIBLE) {
                        handleDragGesture(event.getRawX(), event.getRawY());
                    }
                }
            } else {
                double dx = event.getRawX() - touchDownX;
                double dy = event.getRawY() - touchDownY;

                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    lastDragX = event.getRawX();
                    lastDragY = event.getRawY();
                }
            }
            return true;
        // When the finger lifts, a visible gesture overlay comes first: a pending drag seek is
        // applied and the overlays are hidden. Otherwise a floating-window drag ends, or a tap
        // goes to the double-tap check.
        case MotionEvent.ACTION_UP:
            if (firstEnterGuide.getVisibility() != VISIBLE) {
                // The tapCount == 0 check keeps the seek overlay of a double tap up until
                // hideSeekRunnable runs.
                if (!playerHelper.isFloatingWindow() && isGestureOverlayShowing() && tapCount == 0) {
                    if (pendingSeekPosition != -1) {
                        if (seekOverlay != null && seekOverlay.getVisibility() == VISIBLE) {
                            // The seek is applied only if the seek overlay is still visible; the
                            // pending target is cleared in every case.
                            player.seekTo(pendingSeekPosition);
                            controllerView.setGestureProgress(pendingSeekPosition);
                            controllerView.setGesturePendingPosition(-1);
                        }
                        pendingSeekPosition = -1;
                    }
                    hideGestureOverlays();
                } else if (dragging) {
                    if (playerHelper.isFloatingWindow()) {
                        playerHelper.onWindowDragEnd();
                    }
                } else if (pendingClick) {
                    pendingClick = false;
                    if (!handleDoubleTap()) {
                        // A single tap is held for 250 ms and only performed if no second tap
                        // arrived by then, so the first tap of a double tap does not toggle the
                        // controls.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tapCount == 0) {
                                    performClick();
                                }
                            }
                        }, 250);
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The fallback 125 is used when the system has no brightness value.
     */
    private int getCurSystemBrightnessValue() {
        return Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /**
     * Returns true when the tap was a second quick tap in full screen on a non-live video. A tap
     * in the middle third toggles play and pause; in the outer thirds each further tap adds 15
     * seconds to the pending seek. Example: three taps on the right, each under 200 ms apart, give
     * tapCount 2, and 600 ms after the last tap the video jumps 30 seconds forward.
     */
    private boolean handleDoubleTap() {
        if (liveStreaming) {
            return false;
        }
        if (!controllerView.isFullScreen()) {
            return false;
        }

        // The previous tap time is kept before being replaced, so each tap is measured against the
        // tap just before it.
        long lastTapTime = this.lastTapTime;
        this.lastTapTime = System.currentTimeMillis();
        if (this.lastTapTime - lastTapTime > doubleTapIntervalMs) {
            tapCount = 0;
            return false;
        }
        tapCount++;

        if (touchDownX > getWidth() / 3 && touchDownX < getWidth() * 2 / 3) {
            controllerView.togglePlayPause();
        } else {
            // The seek overlay is created and added centred the first time it is needed, then
            // reused.
            if (seekOverlay == null) {
                seekOverlay = new GestureProgressView(getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                addView(seekOverlay, lp);
            }
            // Each further tap restarts the 600 ms timer, so the seek happens only after the taps
            // stop.
            removeCallbacks(hideSeekRunnable);
            seekOverlay.setVisibility(VISIBLE);
            // The overlay shows forward for taps right of the first third, the same rule
            // hideSeekRunnable uses, with the offset in seconds.
            seekOverlay.showSeekDelta(touchDownX > getWidth() / 3, tapCount * 15);
            // A double tap clears any pending drag seek, so the finger lifting does not apply it.
            pendingSeekPosition = -1;
            postDelayed(hideSeekRunnable, 600);
        }
        return true;
    }

    /**
     * Runs the normal click handling and then shows or hides the controls.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return toggleController();
    }

    /**
     * Runs when double taps stop: hides the overlay, seeks by tapCount times 15 seconds towards
     * the side first tapped, resets the count and hides the controls.
     */
    private Runnable hideSeekRunnable = new Runnable() {
        @Override
        public void run() {
            seekOverlay.setVisibility(GONE);

            if (touchDownX < getWidth() / 3) {
                seekBackward();
            } else {
                seekForward();
            }
            tapCount = 0;
            removeCallbacks(hideSeekRunnable);
            controllerView.hideWithAnimation();
        }
    };

    /**
     * A single press of a skip button sets tapCount to 1, so the seek moves exactly 15 seconds.
     */
    private View.OnClickListener doubleTapBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            tapCount = 1;
            seekBackward();
        }
    };

    private View.OnClickListener doubleTapForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            tapCount = 1;
            seekForward();
        }
    };

    /**
     * Seeks back tapCount times 15000 ms, never below 0: from 20000 ms with tapCount 2 the target
     * is -10000 ms, clamped to 0. tapCount is then reset.
     */
    private void seekBackward() {
        long seekPosition = player.getCurrentPosition() - tapCount * 15000;
        seekPosition = Math.max(seekPosition, 0);
        player.seekTo(seekPosition);
        if (dottingListener != null) {
            dottingListener.onDotting("sdj_newsdetail_player", "click",
                    "videoplayer", "dblclick_back", "");
        }
        tapCount = 0;
    }

    /**
     * Seeks forward tapCount times 15000 ms, never past the duration, then resets tapCount.
     */
    private void seekForward() {
        long seekPosition = player.getCurrentPosition() + tapCount * 15000;
        seekPosition = Math.min(seekPosition, player.getDuration());
        player.seekTo(seekPosition);
        if (dottingListener != null) {
            dottingListener.onDotting("sdj_newsdetail_player", "click",
                    "videoplayer", "dblclick_forward", "");
        }
        tapCount = 0;
    }

    /**
     * Chooses the drag gesture. An overlay already showing keeps its gesture for the rest of the
     * drag; otherwise a mostly horizontal drag seeks, and a vertical one changes brightness in the
     * left third or volume in the right third. A vertical drag in the middle third does nothing.
     */
    private void handleDragGesture(float x, float y) {
        double dx = x - touchDownX;
        double dy = y - touchDownY;
        if (!controllerView.isFullScreen()) {
            return;
        }

        // A seek overlay left over from a double tap (tapCount above 0) does not turn the drag
        // into a seek.
        if (seekOverlay != null && seekOverlay.getVisibility() == VISIBLE
                && tapCount == 0) {
            adjustProgress(dx);
            return;
        }

        if (volumeOverlay != null && volumeOverlay.getVisibility() == VISIBLE) {
            // dy is negated so that dragging upward raises the value.
            adjustVolume(-dy);
            return;
        }

        if (brightnessOverlay != null && brightnessOverlay.getVisibility() == VISIBLE) {
            adjustBrightness(-dy);
            return;
        }

        // Moves inside the touch slop on both axes choose no gesture yet.
        if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
            return;
        }

        if (Math.abs(dx) > Math.abs(dy) && tapCount == 0) {
            adjustProgress(dx);
            if (dottingListener != null) {
                dottingListener.onDotting("sdj_newsdetail_player", "click",
                        "videoplayer", "ssprogress", "");
            }
        } else if (touchDownX < getWidth() / 3) {
            adjustBrightness(-dy);
            if (dottingListener != null) {
                dottingListener.onDotting("sdj_newsdetail_player", "click",
                        "videoplayer", "sslight", "");
            }
        } else if (touchDownX > getWidth() * 2 / 3) {
            adjustVolume(-dy);
            if (dottingListener != null) {
                dottingListener.onDotting("sdj_newsdetail_player", "click",
                        "videoplayer", "sssound", "");
            }
        }
    }

    /**
     * Maps vertical drag distance to window brightness: the whole view height equals the full 0 to
     * 255 range. Example: view height 1000, an upward drag of 250 and a start of 125 give progress
     * 25 and brightness 125 + 255 × 0.25 = 188 after truncation, so the window gets 188/255, about
     * 0.74.
     */
    private void adjustBrightness(double diff) {
        if (!controllerView.isFullScreen()) {
            return;
        }

        if (controllerView != null) {
            controllerView.hideWithAnimation(false);
        }

        if (brightnessOverlay == null) {
            brightnessOverlay = new IconProgressView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(brightnessOverlay, lp);
            brightnessOverlay.setIcon(R.drawable.abc_player_light);
        }
        brightnessOverlay.setVisibility(VISIBLE);

        int progress = (int) (diff * 100 / getHeight());
        // The overlay level is the start brightness in percent plus the drag percent: 125 gives
        // 49, so the example shows 74.
        int origProgress = touchStartBrightness * 100 / 255;
        int curBrightness = (int) (touchStartBrightness + 255 * progress * 0.01);

        if (curBrightness > 255) {
            curBrightness = 255;
        } else if (curBrightness < 0) {
            curBrightness = 0;
        }
        currentBrightness = curBrightness;

        brightnessOverlay.setLevel(origProgress + progress, 100);

        // Only this window's brightness changes; the system setting is left as it is.
        Window window = findActivity(this.getContext()).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = curBrightness / 255.0f;
        window.setAttributes(lp);
    }

    /**
     * Returns the Context when it is an Activity, otherwise walks up the parents until one has an
     * Activity context; returns null if none does.
     */
    protected Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            View p = this;
            while (p != null) {
                ViewParent parent = p.getParent();
                if (parent != null && parent instanceof View) {
                    p = (View) parent;
                    Context context1 = p.getContext();
                    if (context1 != null && context1 instanceof Activity) {
                        return (Activity) context1;
                    }
                } else {
                    p = null;
                }
            }
        }
        return null;
    }

    /**
     * Maps vertical drag distance to music-stream volume, with the whole view height equal to
     * maxVolume steps. Example: maxVolume 15, start 5, view height 1000 and an upward drag of 200
     * give progress 20 and volume round(5 + 15 × 0.2) = 8.
     */
    private void adjustVolume(double diff) {
        if (!controllerView.isFullScreen()) {
            return;
        }

        if (controllerView != null) {
            controllerView.hideWithAnimation(false);
        }

        if (volumeOverlay == null) {
            volumeOverlay = new IconProgressView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(volumeOverlay, lp);
        }
        volumeOverlay.setVisibility(VISIBLE);

        int progress = (int) (diff * 100 / getHeight());
        // The start volume in percent: 5 of 15 gives 33, so the example's overlay shows 53; at
        // volume 0 it shows 0 and the mute icon.
        int origProgress = touchStartVolume * 100 / maxVolume;
        int volume = (int) Math.round(touchStartVolume + maxVolume * progress * 0.01);
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }

        volumeOverlay.setLevel(volume == 0 ? 0 : origProgress + progress, 100);
        volumeOverlay.setIcon(volume == 0
                ? R.drawable.web_video_full_mute : R.drawable.web_video_full_vol);

        // The stream is changed only when the step changes, with no flags, so the system volume
        // panel is not shown.
        if (currentVolume != volume) {
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, volume, 0);
            currentVolume = volume;
        }
    }

    public void muteVolume() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public void unmuteVolume() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Maps horizontal drag distance to a pending seek: a drag across the full view width moves 50
     * percent of the video. Example: width 2000, a drag of 400, a start of 30 percent and a
     * duration of 600000 ms give progress 40 and a target of 240000 ms. Nothing is applied until
     * the finger lifts.
     */
    private void adjustProgress(double diff) {
        if (!controllerView.isFullScreen()) {
            return;
        }
        if (controllerView != null) {
            controllerView.hideWithAnimation(false);
        }
        if (seekOverlay == null) {
            seekOverlay = new GestureProgressView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(seekOverlay, lp);
        }
        seekOverlay.setVisibility(VISIBLE);

        int duration = (int) player.getDuration();
        int scale = 50;
        double diffProgress = diff * scale / getWidth();
        int progress = touchStartProgress + (int) diffProgress;
        int seekPosition = (int) (duration * progress * 0.01);
        // Targets past either end are clamped, and the percent shown is set to 100 or 0 to match.
        if (seekPosition > duration) {
            seekPosition = duration;
            progress = 100;
        } else if (seekPosition < 0) {
            seekPosition = 0;
            progress = 0;
        }

        seekOverlay.updateProgress(progress, (int) duration, (int) diff);
        // The target is kept until the finger lifts; onTouchEvent then seeks and clears it, and
        // until then normal progress updates are ignored.
        pendingSeekPosition = seekPosition;
        controllerView.setGestureProgress(seekPosition);
        liteProgressBar.setProgress((int) (pendingSeekPosition * 100 / player.getDuration()));
    }

    /**
     * True while any of the volume, seek or brightness overlays is visible; onTouchEvent then
     * treats the finger lifting as the end of a gesture.
     */
    private boolean isGestureOverlayShowing() {
        if ((volumeOverlay != null && volumeOverlay.getVisibility() == VISIBLE)
                || (seekOverlay != null && seekOverlay.getVisibility() == VISIBLE)
                || (brightnessOverlay != null && brightnessOverlay.getVisibility() == VISIBLE)) {
            return true;
        }
        return false;
    }

    private void hideGestureOverlays() {
        if (volumeOverlay != null) {
            volumeOverlay.setVisibility(GONE);
        }
        if (seekOverlay != null) {
            seekOverlay.setVisibility(GONE);
        }
        if (brightnessOverlay != null) {
            brightnessOverlay.setVisibility(GONE);
        }
    }

    /**
     * Trackball input only brings up the controls, and only while a player and controls exist.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (hasController() && player != null) {
            showControllerTemporarily(true);
            return true;
        }
        return false;
    }

    private void onPlaybackChanged() {
    }

    /**
     * Sets the content frame's aspect ratio; the surface argument is not used.
     */
    protected void applyAspectRatio(float videoWidth, AspectRatioFrameLayout contentFrame,
            View videoSurface) {
        if (contentFrame != null) {
            contentFrame.setAspectRatio(videoWidth);
        }
    }

    /**
     * useController can only be true when the control panel exists, and the assertion enforces
     * that.
     */
    private boolean hasController() {
        if (useController) {
            com.google.android.exoplayer2.util.Assertions.checkNotNull(controllerView);
            return true;
        }
        return false;
    }

    /**
     * Shows hidden controls or, if hiding on touch is allowed, hides visible ones, and notifies
     * the floating controls of the tap; returns false when there is no player or no controls.
     */
    private boolean toggleController() {
        if (hasController() && player != null) {
            if (!controllerView.isVisible()) {
                showControllerTemporarily(true);
            } else if (controllerHideOnTouch) {
                controllerView.hideWithAnimation();
            }

            if (exoControllerView != null) {
                exoControllerView.onPlayerViewClick();
            }

            return true;
        }
        return false;
    }

    /**
     * Shows the controls unless an ad is playing and they must stay hidden for ads. A user request
     * always shows them; otherwise they are shown again only if they were up with no timeout or
     * should now stay up.
     */
    private void showControllerTemporarily(boolean fromUser) {
        if (shouldHideForAds() && controllerHideDuringAds) {
            return;
        }
        if (hasController()) {
            // A timeout of 0 or less means the panel was showing with no timeout.
            boolean wasShowingIndefinitely = controllerView.isVisible() && controllerView.getShowTimeoutMs() <= 0;
            boolean shouldShowIndefinitely = shouldShowControllerNow();
            if (fromUser || wasShowingIndefinitely || shouldShowIndefinitely) {
                setControllerShowing(shouldShowIndefinitely);
            }
        }
    }

    /**
     * Controls should stay up with no timeout when there is no player, or when auto-show is on and
     * the player is idle or ended.
     */
    private boolean shouldShowControllerNow() {
        if (player == null) {
            return true;
        }
        int state = player.getPlaybackState();
        // 1: idle, 4: ended
        return controllerAutoShow && (state == 1 || state == 4);
    }

    private void setControllerShowing(boolean showIndefinitely) {
        if (!hasController()) {
            return;
        }
        // A timeout of 0 keeps the panel up until it is hidden on purpose.
        controllerView.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
        controllerView.showWithAnimation();
    }

    private boolean shouldHideForAds() {
        return player != null && player.isPlayingAd() && player.getPlayWhenReady();
    }

    /**
     * Shows the shutter when no video track is selected, unless keepContentOnReset is set. With no
     * player or no tracks it returns at once; otherwise it looks for any renderer of video type
     * with a selection and leaves the shutter as it is if one is found.
     */
    private void updateTrackState(boolean updateShutterState) {
        if (player == null || player.getCurrentTrackGroups().isEmpty()) {
            if (!keepContentOnReset) {
                openShutter();
            }
            return;
        }

        // updateShutterState shows the shutter first, so a new player starts behind it until the
        // first frame is drawn.
        if (updateShutterState && !keepContentOnReset) {
            openShutter();
        }

        com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
        for (int i = 0; i < trackSelections.length; i++) {
            // renderer type 2: video
            if (player.getRendererType(i) == 2
                    && trackSelections.get(i) != null) {
                return;
            }
        }
        openShutter();
    }

    /**
     * Makes the shutter image visible over the video; onRenderedFirstFrame hides it again.
     */
    private void openShutter() {
        if (shutterView != null) {
            shutterView.setVisibility(VISIBLE);
        }
        Log.d("wjw", "PlayerView-closeShutter-->");
    }

    /**
     * The mark names the caller and only appears in the log. The spinner is shown while the player
     * buffers under the rule set by showBufferingMode.
     */
    public void updateBuffering(String mark) {
        if (bufferingView == null) {
            return;
        }
        // playback state 2: buffering; mode 2: always, mode 1: when playing
        boolean showBufferingSpinner = player != null && player.getPlaybackState() == 2 && (showBufferingMode
                == 2
                || (showBufferingMode == 1
                && player.getPlayWhenReady()));
        Log.d("wjw", "PlayerView-updateBuffering-player.getPlayWhenReady()->"
                + player.getPlayWhenReady() + "-player.getPlaybackState()->" + player
                .getPlaybackState() + "-showBuffering->" + showBufferingMode
                + "-SHOW_BUFFERING_ALWAYS->2-SHOW_BUFFERING_WHEN_PLAYING->1");
        if (showBufferingSpinner) {
            Log.d("wjw", "PlayerView-updateBuffering-VISIBLE-mark->" + mark);
            bufferingView.setVisibility(VISIBLE);
            // The spinner animation starts only if it is not already running, so repeated calls do
            // not restart it.
            if (bufferingView.getAnimation() == null || !bufferingView.getAnimation().hasStarted()) {
                bufferingView.start();
            }
        } else {
            Log.d("wjw", "PlayerView-updateBuffering-GONE-mark->" + mark);
            bufferingView.setVisibility(View.GONE);
            bufferingView.stop();
        }
    }

    /**
     * Shows and starts the layout spinner; if its animation has already started, nothing happens.
     */
    public void showBufferingView() {
        if (lastBufferingView == null) {
            return;
        }
        if (lastBufferingView.getAnimation() != null && lastBufferingView.getAnimation().hasStarted()) {
            return;
        }

        lastBufferingView.setVisibility(View.VISIBLE);
        lastBufferingView.start();

        DebugConfig.log("200802p-PlayerView-showBufferingView-in-last->");
    }

    /**
     * Hides and stops the layout spinner.
     */
    public void hideBufferingView() {
        if (lastBufferingView == null) {
            return;
        }

        lastBufferingView.setVisibility(View.GONE);
        lastBufferingView.stop();

        DebugConfig.log("200802p-PlayerView-dismissBufferingView-in-last->");
    }

    /**
     * Enabled controls become opaque and usable and the spare back button is hidden; disabled
     * controls become transparent and unusable, and the spare back button is shown unless the
     * first optional flag is true. Enabling is ignored in a floating window. The host's controls
     * get the same alpha.
     */
    public void setControlsEnabled(boolean enabled, boolean... replay) {
        if (controllerView != null) {
            if (enabled) {
                if (playerHelper.isFloatingWindow()) {
                    return;
                }
                controllerView.setAlpha(1f);
                controllerView.setEnabled(true);

                findViewById(R.id.exo_back_d).setVisibility(GONE);
            } else {
                controllerView.setAlpha(0f);
                controllerView.setEnabled(false);

                if (replay == null || replay.length <= 0 || !replay[0]) {
                    findViewById(R.id.exo_back_d).setVisibility(VISIBLE);
                }
            }
        }
        try {
            if (playerHelper.getControls() != null) {
                playerHelper.getControls().getView().setAlpha(enabled ? 1f : 0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With controls, the description says whether a touch will show or hide them; if hiding on
     * touch is off while they show, there is none.
     */
    private void updateContentDescription() {
        if (controllerView == null || !useController) {
            setContentDescription(null);
        } else if (controllerView.getVisibility() == VISIBLE) {
            setContentDescription(controllerHideOnTouch
                    ? getResources().getString(R.string.exo_controls_hide) : null);
        } else {
            setContentDescription(getResources().getString(R.string.exo_controls_show));
        }
    }

    /**
     * Single listener for player state, video size, first frame, subtitles, control-panel
     * visibility and surface layout changes; setPlayer attaches it to each player and detaches it
     * from the old one.
     */
    private final class PlayerEventListener implements
            View.OnLayoutChangeListener, PlayerControlView.VisibilityListener, Player.EventListener, TextOutput,
            com.google.android.exoplayer2.video.VideoListener {

        /**
         * The last state and play-when-ready values reported, read again when the buffering toast
         * timer fires.
         */
        int playbackState;
        boolean playWhenReady;

        @Override
        public void onLayoutChange(View view, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Registered only while rotationDegrees is nonzero, so each resize of the surface
            // reapplies the rotation for its new size.
            applyRotation((TextureView) view, rotationDegrees);
        }

        @Override
        public void onVisibilityChange(int visibility) {
            updateContentDescription();
        }

        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
            if (subtitleView != null) {
                subtitleView.onCues(cues);
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            DebugConfig.log("200802p-PlayerView-onLoadingChanged-isLoading->" + isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            DebugConfig.log("200802p-PlayerView-onIsPlayingChanged-isPlaying->" + isPlaying);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Each state change updates both spinners, runs the end-of-video listener, shows the
            // controls where allowed, and starts or cancels the local-file buffering toast.
            DebugConfig.log("200802p-PlayerView-onPlayerStateChanged-playbackState->" + playbackState);

            updateBuffering("onPlayerStateChanged");
            onPlaybackChanged();
            // playback state 2: buffering, 4: ended
            if (playbackState == 2) {
                showBufferingView();
            } else {
                hideBufferingView();
            }

            // The end listener is called only for the ended state; returning true tells this view
            // that the host handled the end.
            boolean hasPlayEnd = playbackState == 4 && playEndListener != null ? playEndListener.onPlayEnd() : false;
            if (shouldHideForAds() && controllerHideDuringAds) {
                setControllerShown();
            } else {
                // Outside ads, the controls come back on state changes except at the end of the
                // video, where they are left to the end screen or the listener.
                if (!hasPlayEnd && 4 != playbackState) {
                    showControllerTemporarily(false);
                }
            }

            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;

            // A local file that keeps buffering for 3000 ms while meant to play triggers the
            // toast; any other state cancels the timer.
            if (playWhenReady && playbackState == 2 && playerHelper.isLocalFile()) {
                postDelayed(bufferingToastRunnable, 3000);
            } else {
                removeCallbacks(bufferingToastRunnable);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        final Runnable bufferingToastRunnable = new Runnable() {
            @Override
            public void run() {
                // The state is checked again when the timer fires, so a toast is not shown once
                // buffering has ended.
                if (playWhenReady && playbackState == 2 && playerHelper.isLocalFile()) {
                    Toast.makeText(getContext(), ResUtils.getString(getContext(), R.string.toast_for_local_file_buffering), Toast.LENGTH_LONG).show();
                }
            }
        };

        @Override
        public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
            if (errorListener != null) {
                // Errors are passed on with code 0 and no message.
                errorListener.onError(error, 0, null);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray ignored,
                com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            updateTrackState(false);
        }

        @Override
        public void onPositionDiscontinuity(int playbackState) {
            if (shouldHideForAds() && controllerHideDuringAds) {
                setControllerShown();
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightAspectRatio) {
            // The aspect ratio is width times pixel ratio over height, and 1 if either side is 0:
            // 1920 × 1080 with square pixels gives about 1.78, which becomes about 0.56 after a
            // 90° rotation.
            float aspectRatio = height == 0 || width == 0 ? 1
                    : (width * pixelWidthHeightAspectRatio) / height;
            if (videoSurface instanceof TextureView) {
                // Try to apply rotation transformation when our surface is a TextureView.
                if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
                    // We will apply a rotation 90/270 degree to the output texture of the TextureView.
                    // In this case, the output video's width and height will be swapped.
                    aspectRatio = 1 / aspectRatio;
                }

                // The layout listener is removed before the new rotation is stored and added again
                // only if the new rotation is nonzero, so it is never registered twice.
                if (rotationDegrees != 0) {
                    videoSurface.removeOnLayoutChangeListener(this);
                }
                rotationDegrees = unappliedRotationDegrees;
                if (rotationDegrees != 0) {
                    videoSurface.addOnLayoutChangeListener(this);
                }
                applyRotation((TextureView) videoSurface, rotationDegrees);
            }
            applyAspectRatio(aspectRatio, aspectRatioLayout, videoSurface);
        }

        /**
         * The first drawn frame hides the shutter and spinner, turns the controls on and notifies
         * the host.
         */
        @Override
        public void onRenderedFirstFrame() {
            if (shutterView != null) {
                shutterView.clearAnimation();
                shutterView.setVisibility(INVISIBLE);
                setShutterAlpha(false);
            }
            hideBufferingView();

            setControlsEnabled(true);

            if (renderedFirstFrameListener != null) {
                renderedFirstFrameListener.done();
            }

            // If an HDR renderer exists while HDR is off, updateHdr runs without changing the
            // flag, once now and again 100 ms later.
            if (videoComposer != null && !hdrEnabled) {
                toggleHdr(false);

                TaskScheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleHdr(false);
                    }
                }, 100);
            }

            DebugConfig.log("PlayerView-onRenderedFirstFrame-->");
        }
    }

    public interface PlayerErrorListener {
        public void onError(com.google.android.exoplayer2.ExoPlaybackException error, int code, String message);
    }

    public interface VideoCutListener {
        public void onVideoCutCallbackListener(String shareContent, Bitmap bitmap);
    }

    public interface PhotoCallbackListener {
        public void onPhotoCallbackListener(String shareContent, Bitmap bitmap);
    }

    private ResolutionSelectListener resolutionListener;

    public void setResolutionClickListener(OnClickListener resolutionClickListener) {
        this.resolutionClickListener = resolutionClickListener;
    }

    /**
     * Both resolution labels show the text in upper case, and the position is stored as the
     * selected row.
     */
    public void setResolutionText(String text, int position) {
        if (resolutionText != null) {
            resolutionText.setText(text.toUpperCase());
        }
        if (fullResolutionText != null) {
            fullResolutionText.setText(text.toUpperCase());
        }
        resolutionIndex = position;
    }

    public int getResolutionIndex() {
        return resolutionIndex;
    }

    /**
     * Stores the labels, streams and level names; the resolution labels are shown only when both
     * lists are present and the stream list is not empty.
     */
    public void setResolutionData(List<String> data, List<StreamInfo> streamInfoList, List<String> level) {
        resolutionLabels = data;
        resolutionsData = streamInfoList;
        resolutionLevels = level;

        if (resolutionsData == null || resolutionLabels == null || resolutionsData.size() <= 0) {
            resolutionText.setVisibility(View.GONE);
            fullResolutionText.setVisibility(View.GONE);

            hasResolutions = false;
        } else {
            hasResolutions = true;

            resolutionText.setVisibility(View.VISIBLE);
            fullResolutionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In sensor-landscape orientation the level names open as a list fragment with the current row
     * selected; otherwise the small resolution label is clicked, which passes the click to
     * resolutionClickListener.
     */
    private void showResolutionMenu() {
        // Assumes the context is an Activity, and a FragmentActivity for showing the list.
        int currentOrientation = ((Activity) getContext()).getRequestedOrientation();
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (resolutionListFragment == null) {
                resolutionListFragment = new LandscapeVideoListFragment();
            }
            // The select listener is set again on every opening and forwards the chosen row to
            // resolutionListener.
            resolutionListFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
                @Override
                public void select(int index) {
                    try {
                        DebugConfig.log("PlayerView-open_resolution-setSelectItem-index->" + index);

                        if (resolutionListener != null) {
                            resolutionListener.select(index);
                        }

                        DebugConfig.log("PlayerView-open_resolution-setSelectItem-99->");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            resolutionListFragment.setItems(resolutionLevels, getResolutionIndex());
            resolutionListFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");

            controllerView.hideWithAnimation(true);
        } else {
            resolutionText.performClick();
        }
    }

    /**
     * Despite its name, only the resolution list is dismissed; state loss is allowed, so this can
     * run after the activity has saved its state.
     */
    public void dismissAllMenus() {
        if (resolutionListFragment != null) {
            resolutionListFragment.dismissAllowingStateLoss();
        }
    }

    public void setSelectIndexOfResolution(ResolutionSelectListener listener) {
        resolutionListener = listener;
    }

    private LandscapeVideoListFragment resolutionListFragment;

    /**
     * hasResolutions records whether setResolutionData received streams; resolutionLevels holds
     * the names shown in the landscape list.
     */
    private boolean hasResolutions = false;
    private List<String> resolutionLevels = new ArrayList<>();

    public interface ResolutionSelectListener {
        public void select(int position);
    }

    private boolean hasSubtitles = false;
    private List<StreamInfo> subtitlesData;
    private String subtitle;
    private int subtitleSelectIndex;

    /**
     * Only stores the URL.
     */
    public void setSubtitle(String subtitleUrl) {
        this.subtitle = subtitleUrl;
    }

    /**
     * Also controls whether showSubtitleMenu responds to clicks.
     */
    public void setSubtitleButtonVisible(boolean visible) {
        hasSubtitles = visible;
        subtitleButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean hasSubtitles() {
        return hasSubtitles;
    }

    /**
     * Rebuilds the list and puts an off entry at index 0, so index 0 means no subtitles and row n
     * is input item n - 1; null or empty input leaves an empty list, with no off entry.
     */
    public void setSubtitles(List<StreamInfo> subtitlesData) {
        this.subtitlesData = new ArrayList<>();
        if (subtitlesData != null && subtitlesData.size() > 0) {
            this.subtitlesData.addAll(subtitlesData);
            this.subtitlesData.add(0, new StreamInfo("", "off", 0));
        }
    }

    public List<StreamInfo> getSubtitlesDataList() {
        return this.subtitlesData;
    }

    /**
     * An index at or past the list size is ignored and the previous choice kept.
     */
    public void setSubtitleSelectIndex(int index) {
        if (index >= subtitlesData.size()) {
            return;
        }

        subtitleSelectIndex = index;
    }

    public int getSubtitleSelectIndex() {
        return subtitleSelectIndex;
    }

    /**
     * Returns the label of the chosen entry, or an empty string if the list is missing or the
     * index is out of range.
     */
    public String getSubtitleSelectText() {
        try {
            return subtitlesData.get(subtitleSelectIndex).resolution;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getSubtitleSelectUrl() {
        try {
            return subtitlesData.get(subtitleSelectIndex).url;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private LandscapeVideoListFragment subtitleListFragment;

    /**
     * Outside sensor-landscape orientation the host's subtitle runnable runs instead; if reading
     * the orientation throws, the list fragment opens.
     */
    private void showSubtitleMenu() {
        if (!hasSubtitles) {
            return;
        }

        try {
            int currentOrientation = ((Activity) getContext()).getRequestedOrientation();
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                if (subtitleLittleRunnable != null) {
                    subtitleLittleRunnable.run();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (subtitleListFragment == null) {
            subtitleListFragment = new LandscapeVideoListFragment();
        }

        // The list shows each entry's resolution field, which for subtitles holds the label such
        // as the off entry.
        List<String> res = new ArrayList<>();
        for (StreamInfo entityTemp : getSubtitlesDataList()) {
            res.add(entityTemp.resolution);
        }
        subtitleListFragment.setItems(res, getSubtitleSelectIndex());
        subtitleListFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
            @Override
            public void select(int index) {
                try {
                    DebugConfig.log("PlayerView-open_subtitleListFragment-setSelectItem-index->" + index);

                    if (subtitleListener != null) {
                        subtitleListener.select(index);
                    }

                    DebugConfig.log("PlayerView-open_subtitleListFragment-setSelectItem-99->");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The selected row goes to the subtitle listener, and the controls are hidden while the
        // list is open.
        subtitleListFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");

        controllerView.hideWithAnimation(true);
    }

    public void dismissSubtitleMenu() {
        if (subtitleListFragment != null) {
            subtitleListFragment.dismissAllowingStateLoss();
        }
    }

    private ResolutionSelectListener subtitleListener;
    private Runnable subtitleLittleRunnable;
    private LandscapeVideoListFragment speedListFragment;
    private Runnable speedLittleRunnable;

    /**
     * Runnable used for the subtitle choice outside sensor-landscape orientation.
     */
    public void set_open_subtitle_little_runnable(Runnable runnable) {
        this.subtitleLittleRunnable = runnable;
    }

    public void setSelectIndexOfsubtitle(ResolutionSelectListener listener) {
        subtitleListener = listener;
    }

    /**
     * Connects the speed popup in the layout: the controller's speed button opens it with the
     * current speed, and dismissing it applies the chosen speed to the player and the button icon.
     */
    private void initSpeedMenu() {
        speedMenu = (PlaySpeedChoosePopupMenu) findViewById(R.id.play_speed_layout);
        speedMenu.setOnDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                // The speed is applied when the popup closes, including a close caused by a touch
                // on the video, so browsing options does not change playback.
                float speed = speedMenu.getMSpeed();
                player.setPlaybackParameters(new PlaybackParameters(speed));
                controllerView.setSpeedImageResource(speed);
            }
        });

        controllerView.setOnSpeedClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerView.hideWithAnimation();

                // The popup opens on the player's current speed, not the stored speed field.
                speedMenu.setSpeed(player.getPlaybackParameters().speed);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((ViewGroup.LayoutParams) speedMenu.getLayoutParams());
                // The popup sits on the right edge, centred vertically, 20 dp from the edge in
                // portrait and 80 dp in landscape.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lp.setMargins(0, 0, DensityUtil.dpToPx(getContext(), 20), 0);
                } else {
                    lp.setMargins(0, 0, DensityUtil.dpToPx(getContext(), 80), 0);
                }
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                speedMenu.setLayoutParams(lp);
                speedMenu.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Speed choices in display order; 1.0 is at index 3, the fallback of getIndexSpeed.
     */
    private List<Float> speedOptions = new ArrayList<Float>();

    {
        speedOptions.add(0.25f);
        speedOptions.add(0.5f);
        speedOptions.add(0.75f);
        speedOptions.add(1.0f);
        speedOptions.add(1.25f);
        speedOptions.add(1.5f);
        speedOptions.add(1.75f);
        speedOptions.add(2.0f);
    }

    public List<Float> getSpeedData() {
        return speedOptions;
    }

    private float speed = 1.0f;

    /**
     * Stores the speed, applies it to the player, shows it as for example 1.5x and reports it.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        player.setPlaybackParameters(new PlaybackParameters(speed));
        speedText.setText(speed + "x");

        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction("" + speed);
        AnalyticsFacade.registerListener("sd_videoPlayer_speed_click", segment);
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Applies the stored speed again and updates the label, for example after a new player is set;
     * nothing is reported.
     */
    public void applySpeed() {
        player.setPlaybackParameters(new PlaybackParameters(speed));
        speedText.setText(speed + "x");
    }

    /**
     * Finds the stored speed in the option list by value; a speed not in the list gives index 3,
     * the 1.0 entry.
     */
    public int getIndexSpeed() {
        for (int i = 0; i < speedOptions.size(); i++) {
            if (speedOptions.get(i) == this.speed) {
                return i;
            }
        }

        return 3;
    }

    private View.OnClickListener fullSpeedClickListener;

    public void setFullSpeedOnClickListener(View.OnClickListener fullSpeedClickListener) {
        this.fullSpeedClickListener = fullSpeedClickListener;
    }

    /**
     * In sensor-landscape orientation the speeds open as a list labelled like 0.25x, and a choice
     * goes through setSpeed; otherwise the host's speed runnable runs.
     */
    private void showSpeedMenu() {
        int currentOrientation = ((Activity) getContext()).getRequestedOrientation();
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (speedListFragment == null) {
                speedListFragment = new LandscapeVideoListFragment();
            }
            List<String> res = new ArrayList<>();
            for (Float entityTemp : getSpeedData()) {
                res.add(entityTemp + "x");
            }
            speedListFragment.setItems(res, getIndexSpeed());
            speedListFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
                @Override
                public void select(int index) {
                    try {
                        DebugConfig.log("PlayerView-open_speedListFragment-setSelectItem-index->" + index);
                        setSpeed(getSpeedData().get(index));

                        AnalyticsReporter.logEventWithParam("dl_video_player_speed_change", "speed",
                                "" + getSpeedData().get(index));

                        DebugConfig.log("PlayerView-open_speedListFragment-setSelectItem-99->");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            speedListFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");

            controllerView.hideWithAnimation(true);
        } else {
            if (speedLittleRunnable != null) {
                speedLittleRunnable.run();
            }
        }
    }

    public void dismissSpeedMenu() {
        if (speedListFragment != null) {
            speedListFragment.dismissAllowingStateLoss();
        }
    }

    public void set_open_speed_little_runnable(Runnable runnable) {
        this.speedLittleRunnable = runnable;
    }

    /**
     * Clears the items of all three list fragments, resolution included, without dismissing them.
     */
    public void dismissAllMenusExceptResolution() {
        if (resolutionListFragment != null) {
            resolutionListFragment.clearItems();
        }
        if (speedListFragment != null) {
            speedListFragment.clearItems();
        }
        if (subtitleListFragment != null) {
            subtitleListFragment.clearItems();
        }
    }

    public void setNextStartPlay(NextPlayListener listener) {
        nextPlayListener = listener;
    }

    /**
     * Shows the end screen with the controls turned off; the spare back button is not shown here.
     * With no next video or for a local file it offers only replay and unlocks without showing the
     * controls; otherwise it shows the next title and starts the countdown.
     */
    public void showNextPlay(String vid, String url, String title) {
        setControlsEnabled(false, true);

        nextVideoId = vid;
        nextVideoUrl = url;
        endLayout.setVisibility(VISIBLE);

        // An empty or null id counts as no next video.
        if (nextVideoId == null || nextVideoId.equals("") || playerHelper.isLocalFile()) {
            nextPlayLayout.setVisibility(GONE);
            unlockControls(true);
        } else {
            nextPlayLayout.setVisibility(VISIBLE);

            if (title != null && !title.equals("")) {
                nextVideoTitle.setText("next: " + title);
            }

            startNextPlayCountdown();
        }
    }

    public void hideNextPlayLayout() {
        endLayout.setVisibility(GONE);
    }

    /**
     * Animates the ring from 0 to 100 over nextPlayDelayMs and starts the next video when the
     * animation ends, unless it was cancelled.
     */
    private void startNextPlayCountdown() {
        cancelProgressAnimator();

        // Any earlier countdown is cancelled first, so only one animator can fire
        // onNextPlayFinished.
        progressAnimator = CancellableAnimator.createWithValues(0f, 1f);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    CancellableAnimator cancellableAnimator = (CancellableAnimator) animation;
                    if (!cancellableAnimator.cancelled) {
                        float current = (Float) animation.getAnimatedValue();
                        nextPlayProgress.setProgress((int) (current * 100));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also ends the animator, so the flag is what tells a real finish from a
                // cancel.
                if (!((CancellableAnimator) animation).cancelled) {
                    onNextPlayFinished();
                }
            }
        });
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.setDuration(nextPlayDelayMs);
        progressAnimator.setRepeatCount(0);
        progressAnimator.start();
    }

    /**
     * Restarts the video from its default position behind the shutter and spinner, with the
     * controls off until the first frame is drawn, and removes the end screen and countdown.
     */
    private void onReplayClick() {
        shutterView.setVisibility(VISIBLE);
        showBufferingView();
        setControlsEnabled(false);

        if (controllerView != null) {
            controllerView.seekToDefaultPosition();
        }

        cancelProgressAnimator();
        endLayout.setVisibility(GONE);
    }

    private NextPlayListener nextPlayListener;
    /**
     * The countdown lasts 6000 ms.
     */
    private int nextPlayDelayMs = 2000 * 3;
    private CancellableAnimator progressAnimator;

    /**
     * Resets the stored resolution, subtitle and speed choices before telling the host which video
     * comes next.
     */
    private void onNextPlayFinished() {
        reset();
        endLayout.setVisibility(GONE);
        if (nextPlayListener != null) {
            nextPlayListener.onNextPlay(nextVideoId, nextVideoUrl);
        }
    }

    private void cancelProgressAnimator() {
        if (progressAnimator != null) {
            // The flag makes any update or end callback arriving after cancel() skip its work.
            progressAnimator.cancelled = true;
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    public void setPlayEndListener(PlayEndListener listener) {
        playEndListener = listener;
    }

    public void setOnOrientationClickListener(OnClickListener listener) {
        controllerView.setOnOrientationClkListener(listener);
    }

    public void setOnFsClickListener(OnClickListener listener) {
        controllerView.setOnFsClickListener(listener);
    }

    /**
     * The same listener serves the control panel and the back buttons wired in the constructor.
     */
    public void setOnBackClickListener(OnClickListener listener) {
        backClickListener = listener;
        controllerView.setOnBackClickListener(listener);
    }

    public void setOnDownloadClickListener(ControlCallbacks.DownloadListener2 downloadClickListener) {
        controllerView.setOnDownloadClickListener(downloadClickListener);
    }

    public void resetDownloadButton() {
        controllerView.resetDownloadButton();
    }

    public View getmDownBtn() {
        return controllerView.getmDownBtn();
    }

    public interface PlayEndListener {
        public boolean onPlayEnd();
    }

    /**
     * Restarts the spinner animation only while the spinner is visible.
     */
    private void resumeBufferingAnimation() {
        if (bufferingView == null) {
            return;
        }
        if (bufferingView.getVisibility() != VISIBLE) {
            return;
        }

        bufferingView.start();
    }

    /**
     * Shows the first-run guide whatever the current orientation.
     */
    public void checkFirstFullScreen() {
        checkFirstFullScreenGuide(true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Turning to portrait saves that the guide was seen and removes it; a visible speed popup
        // is closed.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dismissFirstEnterGuide();// 旋转到竖屏时强制关闭引导页
        }
        if (speedMenu != null && speedMenu.getVisibility() == VISIBLE) {
            speedMenu.setVisibility(GONE);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Switches the control panel between full-screen and small layouts. Full screen shakes the HDR
     * button while allowed, may show the first-run guide and hides the thin bar; the small layout
     * shows the thin bar only while the controls are hidden.
     */
    public void setPlaybackUi(boolean full, boolean autoAdapterUi) {
        controllerView.setFullScreenLayout(full, autoAdapterUi);

        if (full) {
            animateHdrHint();

            checkFirstFullScreenGuide();
            liteProgressBar.setVisibility(View.INVISIBLE);
        } else {
            liteProgressBar.setVisibility(controllerView.isVisible() ? View.INVISIBLE : View.VISIBLE);
        }

        resumeBufferingAnimation();
    }

    /**
     * In landscape, or when forced, shows the gesture guide once: the seen flag is stored as false
     * when it appears, and the controls are hidden and playback paused until the guide is
     * confirmed. Later calls show the controls instead.
     */
    private void checkFirstFullScreenGuide(boolean... force) {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || (force != null && force.length > 0 && force[0])) {
            if (appPreferences == null) {
                appPreferences = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);
            }
            if (appPreferences.getBoolean("firstEnterFullScreen", true)) {
                firstEnterGuide.setVisibility(View.VISIBLE);

                View guideView = findViewById(R.id.gesture_guide);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(guideView.getLayoutParams());

                // The guide's top margin is a quarter of the display's shorter side: on 1080 ×
                // 2340 it is 1080 / 4 = 270 px.
                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                if (height > width) {
                    height = width;
                }
                lp.setMargins(0, height / 4, 0, 0);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                guideView.setLayoutParams(lp);

                controllerView.hideWithAnimation();
                controllerView.pause();

                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putBoolean("firstEnterFullScreen", false);
                editor.apply();
            } else {
                if (useController) {
                    controllerView.showWithAnimation();
                }
            }
        }
    }

    /**
     * Does nothing unless the guide is showing and the preferences were loaded by
     * checkFirstFullScreenGuide, which loads them before it can show the guide.
     */
    private void dismissFirstEnterGuide() {
        if (firstEnterGuide == null) {
            return;
        }
        if (firstEnterGuide.getVisibility() != View.VISIBLE) {
            return;
        }

        if (appPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean("firstEnterFullScreen", false);
        editor.apply();
        firstEnterGuide.setVisibility(View.GONE);

        controllerView.showWithAnimation();
    }

    public void setTitleText(String title) {
        controllerView.setTitleText(title);
    }

    private SharedPreferences appPreferences;

    /**
     * Brightness on the 0 to 255 scale: the system value until a drag changes it.
     */
    public int getCurBrightnessValue() {
        return currentBrightness;
    }

    /**
     * The listener must not be null, because its hash code is logged.
     */
    public void setProgressUpdateListener(PlayerControlView.ProgressListener listener) {
        progressUpdateListener = listener;
        Log.d("mtest", "playerView  setProgressUpdateListener: " + listener.hashCode() + "  playerView: " + hashCode());
    }

    /**
     * A disabled previous button stops taking clicks and is shown at 30 percent opacity.
     */
    public void setPreBtnEnable(boolean enable) {
        controllerView.getPreImg().setClickable(enable);
        controllerView.getPreImg().setAlpha(enable ? 1.0f : 0.3f);
    }

    public void setNextBtnEnable(boolean enable) {
        controllerView.getNextImg().setClickable(enable);
        controllerView.getNextImg().setAlpha(enable ? 1.0f : 0.3f);
    }

    public void setOnPreNextClickListener(ControlCallbacks.PreNextListener listener) {
        controllerView.setOnPreNextClickListener(listener);
    }

    /**
     * The same listener also receives the gesture and double-tap events reported by this view.
     */
    public void setDottingListener(ControlCallbacks.DottingListener listener) {
        dottingListener = listener;
        controllerView.setDottingListener(listener);
    }

    public void setOnPlayerError(PlayerErrorListener listener) {
        errorListener = listener;
    }

    /** Clears what a previous video left on screen (error and next-play layouts) before a new one. */
    public void prepareView() {
        setPlayErrorVisible(false);
        hideNextPlayLayout();
    }

    public void stopProgressUpdate() {
        if (controllerView != null) {
            controllerView.stopProgressUpdate();
        }
    }

    public void hideController() {
        if (controllerView != null) {
            controllerView.hideWithAnimation();
        }
    }

    /** Forgets the last play state, so the buffering toast and play button start afresh. */
    public void resetPlayState() {
        playerListener.playWhenReady = false;
        playerListener.playbackState = Player.STATE_IDLE;
        removeCallbacks(playerListener.bufferingToastRunnable);
        if (controllerView != null) {
            controllerView.resetPlayState();
        }
    }

    public void setPlayErrorText(String text) {
        if (errorHint != null) {
            errorHint.setText(text);
        }
    }

    /**
     * Showing the error overlay scrolls its text to the bottom once it has been laid out; both
     * cases hide the controls without animation.
     */
    public void setPlayErrorVisible(boolean visible) {
        if (visible) {
            errorOverlay.setVisibility(VISIBLE);
            findViewById(R.id.errorScrollView).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        findViewById(R.id.errorScrollView).scrollTo(0, 100000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            errorOverlay.setVisibility(GONE);
        }
        controllerView.hideWithAnimation(false);
    }

    public void setErrorButtonClickListener(OnClickListener listener) {
        if (errorButton != null) {
            errorButton.setOnClickListener(listener);
        }
    }

    public interface RenderedFirstFrameListener {
        public boolean done();
    }

    public void setOnRenderedFirstFrame(RenderedFirstFrameListener listener) {
        renderedFirstFrameListener = listener;
    }

    /**
     * locked makes onTouchEvent swallow every touch; unlock only clears the flag and leaves the
     * overlays as they are.
     */
    public boolean isLocked() {
        return locked;
    }

    public void unlock() {
        locked = false;
    }

    /**
     * A tap on the lock overlay hides a visible unlock button, or shows it and hides it again
     * after lockTimeoutMs.
     */
    public void onLockOutClick() {
        if (unlockButton.getVisibility() == View.VISIBLE) {
            updateUnlockHint(false, "deal_unlockOutClick");
        } else {
            updateUnlockHint(true, "deal_unlockOutClick");
            scheduleLockHide();
        }
    }

    /**
     * Shows or hides the unlock button, and the hint next to it while the stored hint flag is
     * still true. The flag is read from preferences once; the first time the hint is hidden the
     * flag is saved as false, so the hint is not shown again.
     */
    private void updateUnlockHint(boolean lock_mark, String from) {
        unlockButton.setVisibility(lock_mark ? VISIBLE : GONE);

        if (unlockHintShown == null) {
            unlockHintShown = getContext().getSharedPreferences("video_player_shared_preference",
                    Context.MODE_PRIVATE).getBoolean("unlockHintMark201203", true);
        }

        DebugConfig.log("201211c-PlayerView-deal_unlockHintVisible-unlockHintMark->" + unlockHintShown
                + "-lock_mark->" + lock_mark + "-from->" + from);

        if (unlockHintShown) {
            if (lock_mark) {
                // The hint background is tinted only once, and the tinted drawable is kept and
                // reused.
                if (unlockHintBackground == null) {
                    unlockHintBackground = AppHelper.tintDrawable(
                            ((TextView) findViewById(R.id.unlock_hint)).getBackground(),
                            ColorStateList.valueOf(0xffff6d00)
                                         );
                    findViewById(R.id.unlock_hint).setBackground(unlockHintBackground);
                }

                findViewById(R.id.unlock_hint).setVisibility(VISIBLE);
                AnalyticsReporter.logEventWithParam("dl_video_player_lock_guide", "type", "unlock");
            } else {
                findViewById(R.id.unlock_hint).setVisibility(GONE);

                SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                        "video_player_shared_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("unlockHintMark201203", false);
                editor.commit();
                unlockHintShown = false;
            }
        } else if (findViewById(R.id.unlock_hint).getVisibility() == View.VISIBLE) {
            findViewById(R.id.unlock_hint).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the lock and, if the lock overlay is visible, hides it with its hint and shows the
     * controls, unless the first optional flag is true.
     */
    public void unlockControls(boolean... enter_2s_need_2_full) {
        locked = false;
        if (lockOverlay.getVisibility() == View.GONE) {
            return;
        }

        lockOverlay.setVisibility(View.GONE);
        updateUnlockHint(false, "deal_unlock");

        if (enter_2s_need_2_full == null || enter_2s_need_2_full.length <= 0
                || !enter_2s_need_2_full[0]) {
            if (controllerView != null) {
                controllerView.showWithAnimation(new boolean[]{false});
            }
        }
    }

    public void setAgainEnterInTwoSecond_toFull(boolean value) {
        if (controllerView != null) {
            controllerView.setAgainEnterInTwoSecond_toFull(value);
        }
    }

    /**
     * Hides the controls, shows the lock overlay with the unlock button and hint, and starts the
     * timer that hides them.
     */
    public void lockControls() {
        locked = true;
        if (controllerView != null) {
            controllerView.hideWithAnimation();
        }
        updateUnlockHint(true, "deal_lock");

        lockOverlay.setVisibility(View.VISIBLE);
        scheduleLockHide();
    }

    private Boolean unlockHintShown = null;
    private Drawable unlockHintBackground;
    private LottieAnimationView hdrLottie;
    private View hdrLine;
    private AlphaTouchImageView hdrButton;
    private View fakePlayerView;
    private SubtitleView subtitleView;
    /**
     * Fires lockTimeoutMs after the last lock or overlay tap and hides the unlock button and hint;
     * the overlay itself stays.
     */
    private Runnable hideLockRunnable = new Runnable() {
        @Override
        public void run() {
            updateUnlockHint(false, "hideAction_lock");
        }
    };
    private boolean locked;

    /**
     * Each call restarts the timer, so the button stays for the full timeout after the latest tap.
     */
    private void scheduleLockHide() {
        removeCallbacks(hideLockRunnable);
        postDelayed(hideLockRunnable, lockTimeoutMs);
    }

    public void setAudioClickListener(OnClickListener audioClickListener) {
        this.audioClickListener = audioClickListener;
    }

    public void setMoreClickListener(OnClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    public interface NextPlayListener {
        public void onNextPlay(String vid, String url);
    }

    private int lockTimeoutMs = 3000;

    private boolean liveStreaming = false;

    /**
     * A live stream hides seeking, position, duration, speed, resolution, subtitle, download and
     * other controls; views that implement LiveTypeSettable, and the host's controls if they do,
     * get the flag instead. It also shows or hides both live marks and, through liveStreaming,
     * turns off drag gestures and double taps.
     */
    public void setLiveStreaming(boolean liveStreaming) {
        this.liveStreaming = liveStreaming;

        setViewLiveVisibility(liveStreaming, R.id.exo_more);
        setViewLiveVisibility(liveStreaming, R.id.exo_audio_only);

        setViewLiveVisibility(liveStreaming, R.id.exit_floatingW);
        setViewLiveVisibility(liveStreaming, R.id.exo_resolution);

        setViewLiveVisibility(liveStreaming, R.id.exo_position);
        setViewLiveVisibility(liveStreaming, R.id.exo_duration);

        setViewLiveVisibility(liveStreaming, R.id.exo_prev15_sec);
        setViewLiveVisibility(liveStreaming, R.id.exo_next15_sec);

        setViewLiveVisibility(liveStreaming, R.id.full_screen_bottom_layout_portrait_position);
        setViewLiveVisibility(liveStreaming, R.id.full_screen_bottom_layout_landscape_position);

        setViewLiveVisibility(liveStreaming, R.id.full_screen_bottom_layout_portrait_duration);
        setViewLiveVisibility(liveStreaming, R.id.full_screen_bottom_layout_landscape_duration);

        setViewLiveVisibility(liveStreaming, R.id.full_screen_news_video_player_seek);

        setViewLiveVisibility(liveStreaming, R.id.exit_full_floatingW);
        setViewLiveVisibility(liveStreaming, R.id.full_screen_speed_text);

        setViewLiveVisibility(liveStreaming, R.id.full_screen_resolution);
        setViewLiveVisibility(liveStreaming, R.id.full_screen_subtitle);

        setViewLiveVisibility(liveStreaming, R.id.ivVideoCut);

        setViewLiveVisibility(liveStreaming, R.id.exo_full_prev15_sec);
        setViewLiveVisibility(liveStreaming, R.id.exo_full_next15_sec);

        setViewLiveVisibility(liveStreaming, R.id.exo_audio_only_full);

        setViewLiveVisibility(liveStreaming, R.id.full_screen_download);

        setViewLiveVisibility(liveStreaming, R.id.news_video_player_lite_progress);

        try {
            if (playerHelper.getControls() instanceof LiveTypeSettable) {
                ((LiveTypeSettable) playerHelper.getControls()).setLiveType(liveStreaming);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        liveMark.setVisibility(liveStreaming ? VISIBLE : GONE);
        liveMarkFull.setVisibility(liveStreaming ? VISIBLE : GONE);
    }

    public void setViewLiveVisibility(boolean liveStreaming, int viewId) {
        try {
            View view = findViewById(viewId);
            // Views that implement LiveTypeSettable get the flag and handle it themselves; others
            // are hidden for a live stream and shown otherwise, as those hide themselves. A missing
            // id raises an exception that is logged and skipped.
            if (view instanceof LiveTypeSettable) {
                ((LiveTypeSettable) view).setLiveType(liveStreaming);
                return;
            }
            view.setVisibility(liveStreaming ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the next-play countdown so its end callback cannot start another video.
     */
    public void recycle() {
        cancelProgressAnimator();
    }

    /**
     * Resets the stored choices to no resolution, the subtitle entry at index 0 and speed 1.0; the
     * player keeps its current speed until applySpeed or setSpeed.
     */
    public void reset() {
        resolutionIndex = -1;
        subtitleSelectIndex = 0;

        speed = 1.0f;
    }

    /**
     * Any of the nine directional keys, centre included, counts as a direction key for
     * dispatchKeyEvent.
     */
    private boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    private static void setContentFrameResizeMode(AspectRatioFrameLayout contentFrame, int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * Rotates the texture about its centre and scales it so the rotated image fills the view. With
     * no rotation or an unmeasured view, the identity matrix is set, which also clears an earlier
     * rotation.
     */
    private static void applyRotation(TextureView textureView, int rotationDegrees) {
        Matrix matrix = new Matrix();
        float textureViewWidth = textureView.getWidth();
        float textureViewHeight = textureView.getHeight();
        if (textureViewWidth != 0 && textureViewHeight != 0 && rotationDegrees != 0) {
            float pivotX = textureViewWidth / 2;
            float pivotY = textureViewHeight / 2;
            matrix.postRotate(rotationDegrees, pivotX, pivotY);

            // After rotation, scale the rotated texture to fit the TextureView size.
            RectF originalTextureRect = new RectF(0, 0, textureViewWidth, textureViewHeight);
            RectF rotatedTextureRect = new RectF();
            matrix.mapRect(rotatedTextureRect, originalTextureRect);
            // The rotated bounds are scaled back to the view size: a 1000 × 500 view turned 90°
            // maps to 500 × 1000, so x is scaled by 2 and y by 0.5.
            matrix.postScale(
                    textureViewWidth / rotatedTextureRect.width(),
                    textureViewHeight / rotatedTextureRect.height(),
                    pivotX,
                    pivotY
                            );
        }
        textureView.setTransform(matrix);
    }
}
