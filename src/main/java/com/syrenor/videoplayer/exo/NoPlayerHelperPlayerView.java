/*
 * Hosts video playback in a frame layout built from a fixed layout resource. A TextureView is
 * placed first in the aspect-ratio content frame and handed to whichever ExoPlayer setPlayer
 * attaches, and a nested ComponentListener routes player, video, text, layout and
 * controller-visibility events to the shutter, subtitles, buffering indicator, aspect ratio and
 * controller. In full screen, onTouchEvent turns horizontal drags into a pending seek and vertical
 * drags on the left or right third into window brightness or music volume. Quick repeated taps
 * become 15-second skips or play/pause. Speed, resolution and subtitle choices open a list
 * fragment when the activity requests sensor landscape, and otherwise hand off to caller-supplied
 * runnables or listeners. setPlayer must run on the main thread before gestures, speed changes or
 * progress updates touch the player.
 */
package com.syrenor.videoplayer.exo;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.VolumeChangeObserver;
import com.syrenor.videoplayer.ui.CircleLoadingView;
import com.syrenor.videoplayer.ui.ControlCallbacks;
import com.syrenor.videoplayer.ui.DismissListener;
import com.syrenor.videoplayer.ui.IconProgressView;
import com.syrenor.videoplayer.ui.GestureProgressView;
import com.syrenor.videoplayer.ui.PlaySpeedChoosePopupMenu;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ActionThrottle;
import com.common.unit.AlphaTouchBgTextView;
import com.common.unit.AlphaTouchImageView;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.CancellableAnimator;
import com.common.unit.DebugConfig;
import com.common.unit.DonutProgressView;
import com.common.unit.LiveTypeSettable;
import com.common.unit.StreamInfo;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.Logger;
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
 * Player view with gesture controls (seek, volume, brightness), screen lock, speed, resolution and
 * subtitle selection, and HDR rendering.
 */
public class NoPlayerHelperPlayerView extends FrameLayout {

  /**
   * Notified from onRenderedFirstFrame each time the player reports a first rendered frame; the
   * returned boolean is not read.
   */
  public interface FirstFrameListener{
    boolean done();
  }
  /**
   * Public and also assigned by setOnRenderedFirstFrame; whichever assignment ran last is the one
   * notified.
   */
  public FirstFrameListener firstFrameListener;

  /**
   * A single object serves as player event listener, video listener, text output and controller
   * visibility listener. While the video rotation is nonzero it is also the surface's
   * layout-change listener, so every one of these registrations must be undone against this same
   * instance.
   */
  private final ComponentListener componentListener;
  /**
   * Holds the TextureView created in the constructor when a content frame exists, and null in the
   * layout editor. setPlayer, the snapshot callbacks and applyRotation all branch on its type.
   */
  private final View surfaceView;
  private final AspectRatioFrameLayout contentFrame;
  private final ImageView shutterView;
  private final CircleLoadingView bufferingView;
  private final NoPlayerHelperPlayerControlView controller;

  private NoPlayerHelperPlayerControlView.VisibilityListener controllerVisibilityListener;
  private NoPlayerHelperPlayerControlView.ProgressUpdateListener progressUpdateListener;
  private ExoPlayer player;
  private boolean useController;
  private boolean hideOnTouch;
  private int controllerTimeoutMs;
  private boolean autoShowController;
  private boolean hideDuringAds;
  private boolean keepContentOnReset;

  private int showBuffering;
  private SubtitleView subtitleView;
  private Context context;
  /**
   * The spinner actually driven by player state: showBufferingView and hideBufferingView act on it
   * from onPlayerStateChanged, onRenderedFirstFrame and onReplayClick.
   */
  private CircleLoadingView lastBufferingView;
  /**
   * Covers the view while locked; tapping it toggles the unlock icon, and hideLock hides it again.
   */
  private RelativeLayout lockOverlay;
  private ImageView unlockImage;
  private RelativeLayout errorLayout;
  private TextView errorButton;
  private TextView errorHint;
  private TextView resolutionButton;
  private ImageView exitFullFloatingButton;
  private FrameLayout nextPlayLayout;
  private TextView nextVideoTitleView;
  private TextView fullResolutionText;
  private TextView fullSpeedText;
  private ImageView fullSubtitleButton;
  private FrameLayout endLayout;
  private ImageView replayButton;
  private DonutProgressView nextPlayProgress;
  private TextView liveMark;
  private TextView liveMarkFull;
  private ProgressBar liteProgressBar;

  /**
   * Returns whatever findViewById found in the constructor, so this is null when the layout has no
   * view with that id.
   */
  public ProgressBar getLiteProgressBar() {
    if (liteProgressBar == null) {
      return null;
    }
    return liteProgressBar;
  }

  public NoPlayerHelperPlayerControlView getControllerView(){
    return controller;
  }

  /**
   * Registers a receiver for volume changes; its listener keeps currentVolume in step with the
   * system, so adjustVolume writes the stream only when the gesture value really differs.
   */
  VolumeChangeObserver gestureHelper;
  private VolumeChangeObserver.Companion.VolumeListener volumeListener;
  private int maxVolume;
  AudioManager audioManager;
  /**
   * Brightness on the 0 to 255 scale. It is -1 only until the constructor reads the system
   * setting; afterwards it is the last value a brightness drag applied, and the start point of the
   * next drag.
   */
  private int curBrightness=-1;
  private float touchDownY;
  private int currentVolume;
  /**
   * Playback position as a whole percent of duration, captured at ACTION_DOWN. seekByGesture adds
   * the drag delta to it, so a drag is always measured from where the finger landed.
   */
  private int startProgressPercent;
  private float touchDownX;
  private int startVolume;
  /**
   * Last unapplied rotation in degrees reported by onVideoSizeChanged. While it is nonzero,
   * componentListener stays attached as a layout listener so the rotation is reapplied after each
   * layout.
   */
  private int rotation;
  private int startBrightness;
  /**
   * Scaled touch slop in pixels. It decides both when a move becomes a drag and when
   * handleTouchMove picks a gesture.
   */
  private int touchSlop;
  private float touchRawX;
  private float touchRawY;
  private IconProgressView volumeOverlay;
  private GestureProgressView seekOverlay;
  private IconProgressView brightnessOverlay;
  private boolean isDragging;
  /**
   * Target position in ms of a drag seek, or -1 when none is pending. While set, controller
   * progress updates are dropped so the lite bar keeps showing the drag target until ACTION_UP
   * commits it with seekTo.
   */
  private int pendingSeekPosition = -1;
  private boolean seen=false;
  /**
   * Maximum gap in ms between two ACTION_UP taps for handleDoubleTap to count the second one as
   * part of a burst.
   */
  private int doubleTapIntervalMs=200;
  /**
   * Taps counted in the current burst after the first; each one adds 15 seconds to the pending
   * skip. A nonzero value also cancels the delayed single click and keeps ACTION_UP from treating
   * an overlay as a finished drag.
   */
  private int tapCount;
  private long lastTapTime;
  private View firstEnterGuide;
  private AlphaTouchImageView hdrButton;
  /**
   * Fires 600 ms after the last counted tap. It hides the seek overlay and applies the accumulated
   * skip, backward when the touch began in the left third of the width. Example: three quick taps
   * on the right give tapCount 2, so seekForward moves 30000 ms ahead.
   */
  private Runnable hideSeekRunnable = new Runnable() {
    @Override
    public void run() {
      seekOverlay.setVisibility(View.GONE);
      if (touchDownX < getWidth() / 3) {
        seekBackward();
      } else {
        seekForward();
      }
      tapCount=0;
      removeCallbacks(hideSeekRunnable);
      controller.hide();
    }
  };

  private View.OnClickListener audioClickListener;
  private View.OnClickListener moreClickListener;
  private ExoVideoController videoComposer;
  private boolean hdrEnabled = false;
  private LottieAnimationView hdrAnimation;
  private View hdrLine;
  private View fakePlayerView;
  /**
   * Sets tapCount to 1 so that seekBackward moves exactly 15 seconds; seekBackward then resets the
   * count to 0, so button clicks leave no burst behind.
   */
  private View.OnClickListener seekBackListener=new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      tapCount = 1;
      seekBackward();
    }
  };
  /**
   * Forward counterpart of the skip-back listener: one click moves 15 seconds ahead and leaves
   * tapCount at 0.
   */
  private View.OnClickListener seekForwardListener=new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      tapCount = 1;
      seekForward();
    }
  };

  private View.OnClickListener resolutionClickListener;
  private View.OnClickListener backClickListener;
  private ResolutionSelectListener resolutionSelectListener;
  private String subtitle;
  private int resolutionIndex;
  private LandscapeVideoListFragment resolutionFragment;
  private FloatingWindowListener floatingWindowListener;
  private boolean locked;
  /**
   * Posted by scheduleHideUnlock; it hides only the unlock icon, and the lock overlay and the
   * locked flag stay as they are.
   */
  private Runnable hideUnlockRunnable = new Runnable() {
    @Override public void run() {
      unlockImage.setVisibility(View.GONE);
    }
  };
  private int lockHideDelayMs = 3000;
  /**
   * Labels shown by the landscape resolution list, with getResolutionIndex marking the checked
   * entry.
   */
  private List<String> resolutionNames = new ArrayList<>();
  private LandscapeVideoListFragment subtitleFragment;
  private Runnable subtitleLittleRunnable;
  private ResolutionSelectListener subtitleSelectListener;
  private int subtitleSelectIndex;
  private boolean resolutionFlag = false;
  /**
   * True only after setSubtitlesDataList received a non-empty list; openSubtitleList returns at
   * once while it is false.
   */
  private boolean subtitleEnabled = false;
  private List<StreamInfo> subtitlesData;
  public PhotoCallbackListener photoCallbackListener;
  public VideoCutCallbackListener videoCutCallbackListener;

  private ControlsListener controlsListener;
  private ControlCallbacks.DottingListener dottingListener;
  private boolean liveStreaming = false;
  private int autoPlayDelayMs = 6000;
  /**
   * Countdown shown on the end layout; cancelCountdown stops it and drops the reference.
   */
  private CancellableAnimator countdownTimer;


  /**
   * Receives the frame grabbed from the TextureView when the controller's photo button is tapped;
   * the path argument is passed as an empty string.
   */
  public interface PhotoCallbackListener {
    void onPhotoCallbackListener(String file_path, Bitmap bitmap);
  }

  /**
   * Same contract as PhotoCallbackListener, fired from the controller's video-cut button with the
   * current frame.
   */
  public interface VideoCutCallbackListener {
    void onVideoCutCallbackListener(String file_path, Bitmap bitmap);
  }

  /**
   * XML inflation entry point; it passes default style 0 on to the full constructor.
   */
  public NoPlayerHelperPlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NoPlayerHelperPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Field initializers have already run, so speedValues exists here. The order matters:
    // getIndexSpeed falls back to index 3, which is 1.0f in this list.
    speedValues.add(0.25f);
    speedValues.add(0.5f);
    speedValues.add(0.75f);
    speedValues.add(1.0f);
    speedValues.add(1.25f);
    speedValues.add(1.5f);
    speedValues.add(1.75f);
    speedValues.add(2.0f);
    this.context = context;
    componentListener = new ComponentListener();
    // In the layout editor the final views are set to null and a placeholder image is shown. The
    // early return skips every step below, including the volume receiver, which is why the attach
    // and detach hooks check gestureHelper for null.
    if (isInEditMode()) {
      contentFrame = null;
      shutterView = null;
      surfaceView = null;
      bufferingView = null;
      controller = null;
      addView(new ImageView(context));
      return;
    }

    // Inflates with this view as root, so every later findViewById searches the inflated children.
    LayoutInflater.from(context).inflate(R.layout.exo_simple_player_view_no_playerhelper,this);

    // One listener serves four back buttons and reads backClickListener at click time, so a
    // listener set after construction still takes effect.
    OnClickListener backListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (backClickListener == null) {
          return;
        }
        backClickListener.onClick(view);
      }
    };
    findViewById(R.id.exo_back_a).setOnClickListener(backListener);
    findViewById(R.id.exo_back_b).setOnClickListener(backListener);
    findViewById(R.id.exo_back_c).setOnClickListener(backListener);
    findViewById(R.id.exo_back_d).setOnClickListener(backListener);

    lockOverlay = findViewById(R.id.lockOutRLayout);
    // Because the overlay is clickable it consumes taps over its area; a tap shows or hides the
    // unlock icon rather than reaching onTouchEvent.
    lockOverlay.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        toggleLock();
      }
    });
    unlockImage = findViewById(R.id.unlock_image);
    unlockImage.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        hideLock();
      }
    });
    findViewById(R.id.lock_image_full).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        lockScreen();
      }
    });
    errorLayout = findViewById(R.id.errorOutRLayout);
    // The empty click listener makes the error layout clickable, so taps on it are consumed there
    // and never start gestures or controller toggles underneath.
    errorLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    int drawablePadding = AppHelper.dpToPx(getContext(), 6.0f);
    int errorIconSize = AppHelper.dpToPx(getContext(), 24.0f);
    errorButton = findViewById(R.id.errorTv);
    errorHint = findViewById(R.id.errorHintTv);
    Drawable drawableLeft = ContextCompat.getDrawable(getContext(), R.drawable.svg_icon_refresh);
    errorButton.setCompoundDrawablePadding(drawablePadding);
    drawableLeft.setBounds(0, 0, errorIconSize, errorIconSize);
    errorButton.setCompoundDrawables(drawableLeft, null, null, null);
    errorButton.setBackground(AppHelper.roundedBackground(Color.RED, drawablePadding));
    // The left padding centres icon and text inside a 105 dp button. Example at 3x density: (315 -
    // 120 text - 72 icon - 2 * 18) / 2 = 43 px.
    int errorTextWidth = AppHelper.measureText(errorButton.getText().toString(), errorButton.getPaint());
    errorButton.setPadding((AppHelper.dpToPx(getContext(), 105.0f)- errorTextWidth - errorIconSize -  drawablePadding * 2) / 2,
        0,0,0);

    findViewById(R.id.exo_audio_only).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(audioClickListener!=null){
          audioClickListener.onClick(v);
        }
      }
    });

    findViewById(R.id.exo_audio_only_full).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(audioClickListener!=null){
          audioClickListener.onClick(v);
        }
      }
    });

    findViewById(R.id.exo_more).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(moreClickListener!=null){
          moreClickListener.onClick(v);
        }
      }
    });
    // The inline and the full-screen skip buttons share the same two listeners, so both move by 15
    // seconds.
    findViewById(R.id.exo_prev15_sec).setOnClickListener(seekBackListener);
    findViewById(R.id.exo_full_prev15_sec).setOnClickListener(seekBackListener);
    findViewById(R.id.exo_next15_sec).setOnClickListener(seekForwardListener);
    findViewById(R.id.exo_full_next15_sec).setOnClickListener(seekForwardListener);

    resolutionButton = findViewById(R.id.exo_resolution);
    ((AlphaTouchBgTextView) resolutionButton).setSelfBackground(AppHelper.createStrokeDrawable(0, AppHelper.dpToPx(context, 8.0f), AppHelper.dpToPx(context, 2.0f), Color.WHITE));
    resolutionButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (resolutionClickListener != null) {
          resolutionClickListener.onClick(v);
        }
      }
    });

    exitFullFloatingButton = findViewById(R.id.exit_full_floatingW);
    // Both floating-window buttons forward to floatingWindowListener, checked at click time.
    OnClickListener floatingOnClickListener = new OnClickListener() {
      @Override public void onClick(View v) {
        if(floatingWindowListener != null){
          floatingWindowListener.onClickToFloatingW(v);
        }
      }
    };
    findViewById(R.id.exit_floatingW).setOnClickListener(floatingOnClickListener);
    exitFullFloatingButton.setOnClickListener(floatingOnClickListener);

    fullSpeedText = findViewById(R.id.full_screen_speed_text);

    // The full-screen speed label opens the speed chooser, whose form depends on the requested
    // orientation.
    fullSpeedText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openSpeedList();
      }
    });

    fullResolutionText = findViewById(R.id.full_screen_resolution);
    fullResolutionText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openResolutionList();
      }
    });

    fullSubtitleButton = findViewById(R.id.full_screen_subtitle);
    fullSubtitleButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openSubtitleList();

      }
    });


    // End-of-playback views: the replay button and the next-item progress ring drive onReplayClick
    // and onNextPlayClick.
    endLayout = findViewById(R.id.exo_end_layouyt);
    nextPlayLayout = findViewById(R.id.exo_nextPlay_out);
    nextVideoTitleView = findViewById(R.id.next_video_title);
    replayButton = findViewById(R.id.exo_rePlay);
    nextPlayProgress = findViewById(R.id.exo_nextPlay_progress);

    // Clickable with no action so that taps on the end screen stay within it.
    endLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    replayButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onReplayClick();
      }
    });
    nextPlayProgress.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onNextPlayClick();
      }
    });

    liveMark = findViewById(R.id.live_mark);
    liveMarkFull = findViewById(R.id.live_mark_full);
    Drawable defaultBackGround = AppHelper.roundedBackground(0x61000000, AppHelper.dpToPx(getContext(), 2.0f));
    Drawable liveDrawable =  AppHelper.roundedBackground(0xfff44436, AppHelper.dpToPx(getContext(), 3.0f));
    // The live dot is a rounded square with both sides equal to drawablePadding (6 dp); the same
    // drawable instance is then shared by both live marks.
    liveDrawable.setBounds(0, 0, drawablePadding, drawablePadding);
    liveMark.setCompoundDrawablePadding(drawablePadding);
    liveMark.setCompoundDrawables(liveDrawable,null,null,null);
    liveMark.setBackground(defaultBackGround);

    liveMarkFull.setCompoundDrawables(liveDrawable,null,null,null);
    liveMarkFull.setCompoundDrawablePadding(drawablePadding);
    liveMarkFull.setBackground(defaultBackGround);

    // Lets child buttons take focus first, so key events reach them before this view.
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

    // Reads the system brightness setting, or 125 when it is not set, as the start value for the
    // first brightness drag.
    curBrightness = getCurSystemBrightnessValue();

    // Content frame.
    contentFrame = findViewById(R.id.exo_content_frame);
    if(contentFrame!=null){
      applyResizeMode(contentFrame, 0);
    }

    subtitleView = findViewById(R.id.exo_subtitles);
    if (subtitleView != null) {
      // Applies the user's system caption style and text size to the subtitle view.
      subtitleView.setUserDefaultStyle();
      subtitleView.setUserDefaultTextSize();
    }

    shutterView = findViewById(R.id.exo_shutter);

    // Create a surface view and insert it into the content frame, if there is one.
    if (contentFrame != null ) {
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // A TextureView is required here: the photo and cut callbacks read frames with getBitmap,
      // toggleHdr casts to it, and applyRotation uses its transform.
      surfaceView = new TextureView(context);
      surfaceView.setLayoutParams(params);
      // Index 0 puts the video beneath every other child of the content frame, so the shutter and
      // subtitles draw on top.
      contentFrame.addView(surfaceView, 0);
    } else {
      surfaceView = null;
    }

    bufferingView = null;
    lastBufferingView = findViewById(R.id.exo_buffering);
    if (bufferingView != null) {
      bufferingView.setVisibility(GONE);
      bufferingView.stop();
    }
    // Mode 1 asks for the spinner only while playback is wanted; setShowBuffering can switch it to
    // 2.
    showBuffering = 1;

    liteProgressBar = findViewById(R.id.news_video_player_lite_progress);

    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    gestureHelper = new VolumeChangeObserver(context);

    // The receiver is registered here and again in onAttachedToWindow, and unregistered on detach.
    gestureHelper.registerReceiver();

    // The listener is kept in a field so onAttachedToWindow can hand the same instance back after
    // a re-registration.
    gestureHelper.setVolumeListener(volumeListener = new VolumeChangeObserver.Companion.VolumeListener() {
      @Override
      public void onVolumeChanged(int volume) {
        currentVolume = volume;
      }
    });

    // The audio service is fetched through the application context; the volume gestures act on the
    // music stream in its integer steps.
    audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


    this.controller = findViewById(R.id.exo_controller);

    // The controller reports position and buffered position in ms; the lite bar shows each as a
    // whole percent. Example: 30000 of 120000 ms gives 25. Updates are skipped while a drag seek
    // is pending, and otherwise also go to the caller's listener.
    this.controller.setProgressUpdateListener(new NoPlayerHelperPlayerControlView.ProgressUpdateListener() {
      @Override
      public void onProgressUpdate(long position, long bufferedPosition) {
        if (pendingSeekPosition != -1) {
          return;
        }
        liteProgressBar.setProgress((int) (position * 100 / player.getDuration()));

        liteProgressBar.setSecondaryProgress((int) (bufferedPosition * 100 / player.getDuration()));

        if(progressUpdateListener != null){
          progressUpdateListener.onProgressUpdate(position,bufferedPosition);
        }
      }
    });
    // In full screen the lite bar stays hidden; in the inline player it is shown only while the
    // controller is hidden, so the two bars never appear together.
    this.controller.addVisibilityListener(new NoPlayerHelperPlayerControlView.VisibilityListener() {
      @Override
      public void onVisibilityChange(int visibility) {
        if (controller.isFullScreen()) {
          liteProgressBar.setVisibility(INVISIBLE);
        } else {
          liteProgressBar.setVisibility(controller.isVisible() ? INVISIBLE : VISIBLE);
        }
      }
    });

    // Throttled so rapid taps do not trigger repeated grabs. The frame grab is passed to
    // TaskScheduler.postBackground; if it yields a bitmap and a listener is set, the pause and the
    // callback are passed to TaskScheduler.post.
    this.controller.setOnPhotoClickListener(new NoPlayerHelperPlayerControlView.PhotoClickListener() {
      @Override
      public void onPhotoClick(View v) {

        if (!ActionThrottle.getInstance().isReady()) {
          return;
        }

        TaskScheduler.postBackground(new Runnable() {
          @Override
          public void run() {
            if(surfaceView == null || !(surfaceView instanceof TextureView)){
              return;
            }
            Bitmap bitmap = ((TextureView)surfaceView).getBitmap();
            if(bitmap == null){
              return;
            }
            if(photoCallbackListener != null){
              TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                  controller.pause();
                  photoCallbackListener.onPhotoCallbackListener("", bitmap);
                }
              });
            }
          }
        });

      }
    });

    // Mirrors the photo handler: same throttle and frame grab, but it reports to
    // videoCutCallbackListener.
    this.controller.setOnVideoCutClickListener(new NoPlayerHelperPlayerControlView.VideoCutClickListener() {
      @Override
      public void onVideoCutClick(View v) {

        if (!ActionThrottle.getInstance().isReady()) {
          return;
        }

        TaskScheduler.postBackground(new Runnable() {
          @Override
          public void run() {
            if(surfaceView == null || !(surfaceView instanceof TextureView)){
              return;
            }
            Bitmap bitmap = ((TextureView)surfaceView).getBitmap();
            if(bitmap == null){
              return;
            }
            if(videoCutCallbackListener != null){
              TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                  controller.pause();
                  videoCutCallbackListener.onVideoCutCallbackListener("", bitmap);
                }
              });
            }
          }
        });
      }
    });

    hdrAnimation = findViewById(R.id.lottieHdr);

    hdrLine = findViewById(R.id.vHdrLine);

    hdrButton = findViewById(R.id.tvRender);
    fakePlayerView = findViewById(R.id.viewPlayerFake);
    // The HDR button is shown at start regardless of the stream; toggleHdr does nothing until the
    // video format is known.
    hdrButton.setVisibility(VISIBLE);

    // Passes true so each tap flips hdrEnabled before the state is applied.
    hdrButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleHdr(true);
      }
    });
    // When the content frame is resized, the HDR composer is rebound to the new size through
    // updateHdrSize; this has no effect until the composer exists.
    contentFrame.setOnSizeChangedInf(new AspectRatioFrameLayout.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int newWidth, int newHeight) {
        updateHdrSize(newWidth, newHeight);
      }
    });

    firstEnterGuide = findViewById(R.id.first_enter_full_screen_layout);
    // Must run after the controller field is assigned above, because it installs the speed click
    // listener on the controller.
    initSpeedMenu();
    // The guide confirm button dismisses the guide and resumes playback, which showFirstEnterGuide
    // paused.
    findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissFirstEnterGuide();
        if (controller != null) {
          controller.play();
        }
      }
    });

    // The controller auto-hides after 3000 ms; a timeout of 0 would keep it shown.
    controllerTimeoutMs = controller != null ? 3000 : 0;
    hideOnTouch = true;
    autoShowController = true;
    hideDuringAds = true;
    useController = controller != null;

    updateContentDescription();

    // Keeps the content description in step with controller visibility through
    // ComponentListener.onVisibilityChange.
    if (controller != null) {
      controller.addVisibilityListener(componentListener);
    }
  }

  public void setOnPhotoCallbackListener(PhotoCallbackListener listener) {
    this.photoCallbackListener = listener;
  }

  public void setOnVideoCutCallbackListener(VideoCutCallbackListener listener) {
    this.videoCutCallbackListener = listener;
  }

  public void setExitFullScreenVisible(boolean visible) {
    if (controller != null) {
      controller.setExitFullScreenVisible(visible);
    }
  }

  public ExoPlayer getPlayer() {
    return player;
  }

  /**
   * Sets the {@link aa} to use for playback.
   *
   * @param player The {@link aa}, or null to detach the current player. Only players which
   *     are accessed on the main thread are supported.
   */
  @SuppressWarnings("ConstantConditions")
  public void setPlayer(ExoPlayer player) {
    com.google.android.exoplayer2.util.Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
    com.google.android.exoplayer2.util.Assertions.checkArgument(player == null || player.getApplicationLooper() == Looper.getMainLooper());
    // Passing the current player again is a no-op, which avoids registering the listeners twice.
    if (this.player == player) {
      return;
    }
    // The old player's listeners and its surface binding are removed so it stops rendering into
    // and reporting to this view.
    if (this.player != null) {
      this.player.removeListener((Player.EventListener) componentListener);
      ExoPlayer.VideoComponent oldVideoComponent = this.player.getVideoComponent();
      if (oldVideoComponent != null) {
        oldVideoComponent.removeVideoListener(componentListener);
        if (surfaceView instanceof TextureView) {
          oldVideoComponent.clearVideoTextureView((TextureView) surfaceView);
        } else if (surfaceView instanceof VideoDecoderGLSurfaceView) {
          oldVideoComponent.clearVideoSurfaceView((SurfaceView) surfaceView);
        } else if (surfaceView instanceof SurfaceView) {
          oldVideoComponent.clearVideoSurfaceView((SurfaceView) surfaceView);
        }
      }
      ExoPlayer.TextComponent oldTextComponent = this.player.getTextComponent();
      if (oldTextComponent != null) {
        oldTextComponent.removeTextOutput(componentListener);
      }
    }
    this.player = player;
    // The controller gets the new player, or null; stale cues are cleared, and the shutter is
    // recomputed with showNew true for a fresh player.
    if (hasController()) {
      controller.setPlayer(player);
    }
    if (subtitleView != null) {
      subtitleView.setCues(null);
    }
    updateBuffering("setPlayer");
    onStateReset();
    updateShutterVisibility(true);
    if (player != null) {
      ExoPlayer.VideoComponent newVideoComponent = player.getVideoComponent();
      if (newVideoComponent != null) {
        // The TextureView is bound before the listeners are added, so the first size and frame
        // callbacks refer to this surface.
        if (surfaceView instanceof TextureView) {
          newVideoComponent.setVideoTextureView((TextureView) surfaceView);
        } else if (surfaceView instanceof VideoDecoderGLSurfaceView) {
          newVideoComponent.setVideoSurfaceView((SurfaceView) surfaceView);
        } else if (surfaceView instanceof SurfaceView) {
          newVideoComponent.setVideoSurfaceView((SurfaceView) surfaceView);
        }
        newVideoComponent.addVideoListener(componentListener);
      }
      ExoPlayer.TextComponent newTextComponent = player.getTextComponent();
      if (newTextComponent != null) {
        newTextComponent.addTextOutput(componentListener);
      }
      player.addListener((Player.EventListener) componentListener);
    } else {
      // With no player attached, the controller is hidden.
      setControllerHidden();
    }
  }

  /**
   * resetBtn true flips hdrEnabled; false only re-applies the current state. The first call builds
   * the composer from the player's video width and height and the current surface size, and always
   * shows the "on" icon. Later calls pass hdrEnabled to setMuted once getCurrentPosition() is
   * above 0. getPlayer() must be an ah and the surface a TextureView. Any exception, including a
   * failed cast, is logged and swallowed, leaving hdrEnabled already flipped. While no composer
   * exists and the video format is not yet known, a call does nothing.
   */
  public void toggleHdr(boolean resetBtn) {
    try {
      // The early return comes before the flip, so a tap before the video format is known leaves
      // hdrEnabled unchanged.
      if (videoComposer == null && ((SimpleExoPlayer) getPlayer()).getVideoFormat() == null) {
        return;
      }
      if (resetBtn) {
        if (hdrEnabled) {
          hdrEnabled = false;
        } else {
          hdrEnabled = true;
        }
      }
      int widthContentFrame = contentFrame.getWidth();
      int sw = surfaceView.getWidth();
      int sh = surfaceView.getHeight();
      Logger.d("mtest", "initVideoComposer videoComposer: " + videoComposer + "  widthContentFrame: " + widthContentFrame);
      if (videoComposer == null) {
        int vw = ((SimpleExoPlayer) getPlayer()).getVideoFormat().width;
        int vh = ((SimpleExoPlayer) getPlayer()).getVideoFormat().height;

        videoComposer = new ExoVideoController();
        // The composer gets the video's own width and height for both of its size pairs, then is
        // bound to the TextureView at its current on-screen size.
        videoComposer.init(context, (SimpleExoPlayer) getPlayer(), vw, vh, vw, vh);
        videoComposer.attachRenderer();
        videoComposer.bindSurface(true, (TextureView) surfaceView,
                sw, sh);
        Logger.d("mtest", "initVideoComposer w: " + getWidth() + " h: " + getHeight() + " sw: " + sw + " sh: " + sh);
        videoComposer.applyImageQuality(vw, vh);
        hdrButton.setImageResource(R.drawable.ic_icon_hdr_on);
      } else {
        // The muted flag is passed only once playback has advanced past 0, so a fresh composer is
        // not toggled before the first frame.
        if (videoComposer.getCurrentPosition() > 0) {
          videoComposer.setMuted(hdrEnabled);
        }
        if (hdrEnabled){
          hdrButton.setImageResource(R.drawable.ic_icon_hdr_on);
        } else {
          hdrButton.setImageResource(R.drawable.ic_icon_hdr);
        }
      }
      AnalyticsReporter.logEventWithParam("dl_video_player_hdr", "type", hdrEnabled ? "open" : "close");
      // The animation plays only when turning on. If playHdrAnimation reports that it started, the
      // full-screen bottom bar is hidden, and it comes back 300 ms after the animation finishes
      // and the controller is hidden.
      if (hdrEnabled) {
        boolean isLand = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          Logger.d("mtest", " landscape");
          isLand = true;
        } else {
          Logger.d("mtest", " portrait");
          isLand = false;
        }
        boolean ret = videoComposer.playHdrAnimation(hdrAnimation, hdrLine,
                sw, isLand, new ExoVideoController.HdrAnimationListener() {
                  @Override
                  public void onHdrAnimationFinished() {
                    getControllerView().hide(false);
                    TaskScheduler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        getControllerView().setFullScreenBottomLayoutVisible(true);
                      }
                    }, 300L);

                  }
                });
        if (ret) {
          getControllerView().setFullScreenBottomLayoutVisible(false);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.d("mtest", "initVideoComposer error: " + e.getMessage());
    }

  }

  /**
   * Ignores zero or negative sizes, for example during the first layout pass, and does nothing
   * before the first toggleHdr creates the composer.
   */
  public void updateHdrSize(int sw, int sh) {
    if (sw > 0 && sh > 0 && videoComposer != null) {
      videoComposer.bindSurface(true, (TextureView) surfaceView,
              sw, sh);
    }
  }

  // The volume receiver is dropped on detach and registered again on attach. In the layout
  // editor gestureHelper stays null.
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (gestureHelper != null) {
      gestureHelper.registerReceiver();
      gestureHelper.setVolumeListener(volumeListener);
      // The volume is read again because it may have changed while the receiver was unregistered.
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (gestureHelper != null) {
      gestureHelper.unregisterReceiver();
    }
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (surfaceView instanceof SurfaceView) {
      surfaceView.setVisibility(visibility);
    }
  }

  /**
   * Throws through checkNotNull in the layout editor, where the content frame is null.
   */
  public void setResizeMode(int resizeMode) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(contentFrame);
    contentFrame.setResizeMode(resizeMode);
  }

  public int getResizeMode() {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(contentFrame);
    return contentFrame.getResizeMode();
  }

  public boolean getUseController() {
    return useController;
  }

  public void setUseController(boolean useController) {
    // Enabling is allowed only when a controller exists. Disabling hides the controller and
    // detaches the player from it.
    com.google.android.exoplayer2.util.Assertions.checkState(!useController || controller != null);
    if (this.useController == useController) {
      return;
    }
    this.useController = useController;
    if (hasController()) {
      controller.setPlayer(player);
    } else if (controller != null) {
      controller.hide();
      controller.setPlayer(null);
    }
    updateContentDescription();
  }

  public void setShutterBitmap(Bitmap bitmap) {
    if (shutterView != null) {
      shutterView.setImageBitmap(bitmap);
    }
  }

  /**
   * Each call restarts the scale animation on the shutter; onRenderedFirstFrame clears it when
   * video appears.
   */
  public void setShutterDrawable(Drawable drawable) {
    if (shutterView != null) {
      shutterView.setImageDrawable(drawable);
      Animation animation = AnimationUtils.loadAnimation(shutterView.getContext(), R.anim.scale);
      shutterView.startAnimation(animation);
    }
  }

  /**
   * Sets whether the currently displayed video frame is kept visible when the player is reset
   * (i.e. when {@link #setPlayer(aa)} is called with a new player, or {@code null}).
   *
   * @param keepContentOnReset Whether the frame is kept visible.
   */
  public void setKeepContentOnPlayerReset(boolean keepContentOnReset) {
    // Only a real change re-evaluates the shutter, and it does so with showNew false.
    if (this.keepContentOnReset != keepContentOnReset) {
      this.keepContentOnReset = keepContentOnReset;
      updateShutterVisibility(false);
    }
  }

  /**
   * Sets when a buffering spinner is displayed while the player is in the buffering state.
   *
   * @param showBuffering 1 to show it only while playing, 2 to always show it.
   */
  public void setShowBuffering(int showBuffering) {
    if (this.showBuffering != showBuffering) {
      this.showBuffering = showBuffering;
      updateBuffering("setShowBuffering");
    }
  }

  public View getVideoSurfaceView() {
    return surfaceView;
  }

  /**
   * 拦截键盘事件
   * @param event
   * @return
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // During ads, key events get the default dispatch and never show the controller.
    boolean foward = player != null && player.isPlayingAd();
    if (foward) {
      return super.dispatchKeyEvent(event);
    }
    boolean isDpadKey = isSeekKey(event.getKeyCode());
    boolean handled = false;

    // A D-pad key while the controller is hidden is consumed only to reveal the controller.
    if (isDpadKey && hasController() && !controller.isVisible()) {
      // Handle the key event by showing the controller.
      handled = true;
      maybeShowController(true);

    }else if (handled ||  dispatchToController(event) || super.dispatchKeyEvent(event)){
      maybeShowController(true);
      handled = true;
    }

    if (!handled && isDpadKey && hasController()) {
      maybeShowController(true);
    }
    return handled;
  }

  /**
   * Passes the key event to the playback controls. Does nothing if playback controls are disabled.
   *
   * @param event The key event to be processed.
   * @return Whether the key event was handled.
   */
  public boolean dispatchToController(KeyEvent event) {
    // Returns false without touching the controller when controls are disabled.
    return hasController() && controller.dispatchMediaKeyEvent(event);
  }

  /**
   * Shows the playback controls, indefinitely if they should be shown automatically.
   */
  public void showControllerWithTimeout() {
    // Shows the controller indefinitely when the player is idle or ended with auto-show on, and
    // otherwise with controllerTimeoutMs.
    setControllerVisibleState(shouldAutoShowController());
  }

  /**
   * Any animation flags are passed through to the controller's hide.
   */
  public void setControllerHidden(boolean... withAnim) {
    if (controller != null) {
      controller.hide(withAnim);
    }
  }

  /** Returns the playback controls timeout. The playback controls are never auto-hidden if 0. */
  public int getControllerShowTimeoutMs() {
    return controllerTimeoutMs;
  }

  /**
   * Sets the playback controls timeout. The playback controls are never auto-hidden if 0.
   *
   * @param controllerShowTimeoutMs The timeout in milliseconds.
   */
  public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    this.controllerTimeoutMs = controllerShowTimeoutMs;
    if (controller.isVisible()) {
      // Update the controller's timeout if necessary.
      showControllerWithTimeout();
    }
  }

  /** Returns whether playback controls are hidden by touch events. */
  public boolean getControllerHideOnTouch() {
    return hideOnTouch;
  }

  /**
   * Sets whether playback controls are hidden by touch events.
   *
   * @param controllerHideOnTouch Whether playback controls are hidden by touch events.
   */
  public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    this.hideOnTouch = controllerHideOnTouch;
    updateContentDescription();
  }

  /** Returns whether the playback controls are automatically shown when playback is idle or ended. */
  public boolean getControllerAutoShow() {
    return autoShowController;
  }

  /**
   * Sets whether the playback controls are automatically shown when playback is idle or ended.
   *
   * @param autoShowController Whether the playback controls are automatically shown.
   */
  public void setControllerAutoShow(boolean autoShowController) {
    this.autoShowController = autoShowController;
  }

  /**
   * Sets whether the playback controls are hidden when ads are playing.
   *
   * @param hideDuringAds Whether the playback controls are hidden when ads are playing.
   */
  public void setControllerHideDuringAds(boolean hideDuringAds) {
    this.hideDuringAds = hideDuringAds;
  }

  /**
   * Sets the {@link NoPlayerHelperPlayerControlView.VisibilityListener}.
   *
   * @param listener The listener to be notified about visibility changes, or null to remove the
   *     current listener.
   */
  public void setControllerVisibilityListener(NoPlayerHelperPlayerControlView.VisibilityListener listener) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    // Swapping listeners removes the previous one first, so no listener stays registered twice.
    if (this.controllerVisibilityListener == listener) {
      return;
    }
    if (this.controllerVisibilityListener != null) {
      controller.removeVisibilityListener(this.controllerVisibilityListener);
    }
    this.controllerVisibilityListener = listener;
    if (listener != null) {
      controller.addVisibilityListener(listener);
    }
  }

  /**
   * Sets the {@link z} to be used by the playback controls.
   *
   * @param mediaTransportControlsTarget The playback preparer.
   */
  public void setPlaybackPreparer(PlaybackPreparer mediaTransportControlsTarget) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setPlaybackPreparer(mediaTransportControlsTarget);
  }

  /**
   * Sets the {@link f_2} to be used by the playback controls.
   *
   * @param controlDispatcher The {@link f_2}.
   */
  public void setControlDispatcher(ControlDispatcher controlDispatcher) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setControlDispatcher(controlDispatcher);
  }

  /**
   * Sets the rewind increment in milliseconds.
   *
   * @param rewindMs The rewind increment in milliseconds.
   */
  public void setRewindIncrementMs(int rewindMs) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setRewindIncrementMs(rewindMs);
  }

  /**
   * Sets the fast forward increment in milliseconds.
   *
   * @param fastForwardMs The fast forward increment in milliseconds.
   */
  public void setFastForwardIncrementMs(int fastForwardMs) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setFastForwardIncrementMs(fastForwardMs);
  }

  /**
   * Sets which repeat toggle modes are enabled.
   *
   * @param repeatToggleModes The enabled repeat toggle modes.
   */
  public void setRepeatToggleModes(int repeatToggleModes) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setRepeatToggleModes(repeatToggleModes);
  }

  /** Sets whether the shuffle button is shown. */
  public void setShowShuffleButton(boolean showShuffleButton) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setShowShuffleButton(showShuffleButton);
  }

  /** Sets whether the time bar should show all windows, as opposed to just the current one. */
  public void setShowMultiWindowTimeBar(boolean showMultiWindowTimeBar) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
    controller.setShowMultiWindowTimeBar(showMultiWindowTimeBar);
  }

  /** Sets the {@link AspectRatioFrameLayout.OnAspectRatioChangeListener}. */
  public void setAspectRatioListener(AspectRatioFrameLayout.OnAspectRatioChangeListener listener) {
    com.google.android.exoplayer2.util.Assertions.checkNotNull(contentFrame);
    contentFrame.setAspectRatioListener(listener);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return super.onInterceptTouchEvent(ev);
  }
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While locked, every touch is consumed so nothing behind or inside the view reacts.
    if (locked) {
      return true;
    }
    // Without a controller or player the event is not consumed, so parents may handle it.
    if (!hasController() || player == null || locked) {
      return false;
    }
    // Any touch closes an open speed menu, and the menu's dismiss listener then applies the chosen
    // speed.
    if (speedMenu != null && speedMenu.getVisibility() == View.VISIBLE) {
      speedMenu.setVisibility(GONE);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isDragging = false;
        pendingClick = true;
        // A new touch more than 90 px from the previous one starts a new tap burst, so taps on
        // different spots do not add up.
        if (Math.abs(event.getRawX() - touchDownX) > 90) {
          tapCount = 0;
        }
        touchDownX = event.getRawX();
        touchDownY = event.getRawY();
        // Example: touching down at 45000 ms of 180000 ms stores 25.
        startProgressPercent = (int) (player.getCurrentPosition() * 100 / player.getDuration());
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        startBrightness = curBrightness;
        return true;

      case MotionEvent.ACTION_MOVE:
        if (isDragging) {
          // Drag gestures are ignored for live streams and while the first-time guide is shown.
          if (!liveStreaming && firstEnterGuide.getVisibility() != View.VISIBLE) {
            handleTouchMove(event.getRawX(), event.getRawY());
          }
        } else {
          double dx = event.getRawX() - touchDownX;
          double dy = event.getRawY() - touchDownY;
          // A move becomes a drag once either axis exceeds the touch slop measured from the down
          // point.
          if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            isDragging = true;
            touchRawX = event.getRawX();
            touchRawY = event.getRawY();
          }
        }
        return true;

      case MotionEvent.ACTION_UP:
        // While the guide is visible the lift is not consumed, so its confirm button keeps
        // working.
        if (firstEnterGuide.getVisibility() == VISIBLE) {
          return false;
        }
        // A drag that showed an overlay ends here. A pending seek is committed only when the seek
        // overlay is visible; volume and brightness were already applied during the move.
        if (isOverlayShowing() && tapCount == 0) {
          if (pendingSeekPosition != -1 && seekOverlay != null &&
                  seekOverlay.getVisibility() == View.VISIBLE) {
            player.seekTo(pendingSeekPosition);
            controller.setGestureProgress(pendingSeekPosition);
            controller.setGesturePendingPosition(-1);
          }
          pendingSeekPosition = -1;
          hideOverlays();
          return false;
        }
        // A tap without drag first gets a chance to join a double-tap burst.
        if (!isDragging && pendingClick) {
          pendingClick = false;
          if (handleDoubleTap()) {
            return true;
          }
          // 让 click 事件总是在 touch_up 之后触发
          postDelayed(new Runnable() {
            @Override
            public void run() {
              // The click fires 250 ms after the lift only if no follow-up tap was counted
              // meanwhile, since a counted tap makes tapCount nonzero.
              if (tapCount == 0) {
                performClick();
              }
            }
          }, 250);
          return true;
        }
        return false;
      case MotionEvent.ACTION_OUTSIDE:
        return false;
    }
    return false;
  }
  /**
   * 获得当前屏幕亮度的值
   * @return 屏幕亮度值 0--255
   */
  private int getCurSystemBrightnessValue(){
    // Falls back to 125 when the setting is missing.
    return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
  }
  private boolean pendingClick;
  /**
   * Works only in full screen for non-live streams. It measures the gap between successive lifts
   * and returns true when the tap was consumed as part of a burst.
   */
  private boolean handleDoubleTap() {
    if(liveStreaming) return false;
    if (!controller.isFullScreen()) {
      return false;
    }
    long lastTime = lastTapTime;
    lastTapTime = System.currentTimeMillis();
    // A slow or first tap resets the burst and returns false, so the caller schedules a single
    // click.
    if (lastTapTime - lastTime > doubleTapIntervalMs) {
      tapCount = 0;
      return false;
    }
    tapCount++;
    // The middle third of the width toggles play/pause; the outer thirds grow the pending skip.
    if (touchDownX > (getWidth() / 3) && touchDownX < (getWidth() * 2 / 3)) {
      controller.togglePlayPause();
    } else {
      if (seekOverlay == null) {
        seekOverlay = new GestureProgressView(getContext());
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekParams.gravity = Gravity.CENTER;
        this.addView(seekOverlay, seekParams);  // 直接加到这个 View 中
      }
      removeCallbacks(hideSeekRunnable);
      seekOverlay.setVisibility(View.VISIBLE);
      // Shows the skip in seconds, forward unless the touch began in the left third. Example:
      // tapCount 2 shows 30.
      seekOverlay.showSeekDelta(touchDownX > (getWidth() / 3), tapCount * 15);
      // Clears any drag target so that only the tap skip is applied, when hideSeekRunnable fires.
      pendingSeekPosition = -1;
      // Rescheduling restarts the 600 ms window, so each further tap extends the burst.
      postDelayed(hideSeekRunnable, 600);
    }
    return true;
  }

  @Override
  public boolean performClick() {
    // The result comes from toggleController, so the return is false when there is no controller
    // or player.
    super.performClick();
    return toggleController();
  }

  private void seekBackward() {
    // Example: at 10000 ms with tapCount 1 the target is -5000, clamped to 0.
    long position = player.getCurrentPosition() - tapCount * 15000;
    player.seekTo(Math.max(position, 0L));
    if (dottingListener != null) {
      dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "dblclick_back", "");
    }
    tapCount = 0;
  }

  private void seekForward() {
    // Clamped to the duration, so skipping near the end lands on the last position.
    long position = player.getCurrentPosition() + tapCount * 15000 ;
    player.seekTo(Math.min(position, player.getDuration()));
    if (dottingListener != null) {
      dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "dblclick_forward", "");
    }
    tapCount = 0;
  }

  /**
   * dx and dy are measured from the down point rather than the previous move, so each adjustment
   * is absolute against the values stored at ACTION_DOWN. An overlay already showing keeps the
   * same gesture for the rest of the drag.
   */
  private void handleTouchMove(float curRawX, float curRawY) {
    double dx = curRawX - touchDownX;
    double dy = curRawY - touchDownY;
    if (!controller.isFullScreen()) {
      return;
    }

    if (seekOverlay != null && seekOverlay.getVisibility() == VISIBLE && tapCount == 0) {
      // 当前正在调节进度
      seekByGesture(dx);
    } else if (volumeOverlay != null && volumeOverlay.getVisibility() == VISIBLE) {
      adjustVolume(-dy);
    } else if (brightnessOverlay != null && brightnessOverlay.getVisibility() == VISIBLE) {
      adjustBrightness(-dy);
    } else {
      // The dominant axis picks the gesture: horizontal seeks unless a tap burst is active, and
      // vertical sets brightness in the left third or volume in the right third. Vertical drags in
      // the middle third do nothing.
      if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop) {
        if (Math.abs(dx) > Math.abs(dy) && tapCount == 0) {
          seekByGesture(dx);

          if (dottingListener != null) {
            dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "ssprogress", "");
          }
        } else if (touchDownX < getWidth() / 3) {
          adjustBrightness(-dy);

          if (dottingListener != null) {
            dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "sslight", "");
          }
        } else if (touchDownX > getWidth() * 2 / 3) {
          adjustVolume(-dy);

          if (dottingListener != null) {
            dottingListener.onDotting("sdj_newsdetail_player", "click", "videoplayer", "sssound", "");
          }
        }
      }
    }
  }

  /**
   * Receives the negated vertical delta, so dragging up raises brightness. Example: screen height
   * 1080, a 270 px upward drag and start 100 give 25 percent, so 100 + 63.75 is truncated to 163.
   * The overlay shows 39 + 25 = 64, and the window gets 163 / 255.
   */
  private void adjustBrightness(double distanceY) {
    if (!controller.isFullScreen()) return;

    if (controller != null) {
      controller.hide(false);
    }

    if (brightnessOverlay == null) {
      brightnessOverlay = new IconProgressView(getContext());
      FrameLayout.LayoutParams brightnessParams = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
      );
      brightnessParams.gravity = Gravity.CENTER;
      this.addView(brightnessOverlay, brightnessParams);
      brightnessOverlay.setIcon(R.drawable.abc_player_light);
    }
    brightnessOverlay.setVisibility(View.VISIBLE);

    int deltaPercent = (int) (distanceY * 100 / getHeight());
    int brightness = 0;
    int brightnessPercentStart = startBrightness * 100 / 255;

    int brightnessPercent = (int)(startBrightness + deltaPercent * 255 * 0.01);
    if (brightnessPercent > 255) {
      brightness = 255;
    } else if (brightnessPercent < 0) {
      brightness = 0;
    } else {
      brightness = brightnessPercent;
    }
    this.curBrightness = brightness;

    int delta = deltaPercent;
    brightnessOverlay.setLevel(brightnessPercentStart + delta, 100);
    Activity activity = findActivity(getContext());
    Window window = activity.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.screenBrightness = brightness / 255.0f;
    // Only this activity's window brightness changes; the system setting is not written.
    window.setAttributes(lp);
  }

  /**
   * Tries the given context first, then walks up the view parents and returns the first parent
   * whose context is an Activity; the result is null when none is found.
   */
  protected Activity findActivity(Context context) {
    if (context instanceof Activity) {
      return (Activity) context;
    }
    View parent = this;
    while (parent != null) {
      ViewParent p = parent.getParent();
      if (p != null && p instanceof View) {
        parent = (View) p;
        Context c = parent.getContext();
        if (c != null && c instanceof Activity) {
          return (Activity) c;
        }
      } else {
        parent = null;
      }
    }
    return null;
  }


  private void adjustVolume(double distanceY) {
    // 计算相对于滑动屏幕高度这个距离的百分比，作为音量变化的百分比
    if(!controller.isFullScreen()){
      return;
    }
    if(controller!=null){
      controller.hide(false);
    }

    if (volumeOverlay == null) {
      volumeOverlay = new IconProgressView(getContext());
      FrameLayout.LayoutParams volumeParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      volumeParams.gravity = Gravity.CENTER;
      this.addView(volumeOverlay, volumeParams);
    }
    volumeOverlay.setVisibility(View.VISIBLE);
    // 更新音量进度条
    int deltaPercent = (int) ((distanceY * 100) / getHeight());
    int volume = startVolume;
    int delta = startVolume * 100 / maxVolume;

    int volumePercent  = (int) Math.round(volume + maxVolume * deltaPercent * 0.01);
    if(volumePercent > maxVolume) {
      volume = maxVolume;
    } else if (volumePercent < 0) {
      volume = 0;
    }else{
      volume = volumePercent;
    }

    // At zero the overlay level is 0 and the mute icon is shown.
    volumeOverlay.setLevel(volume == 0 ? 0 : delta + deltaPercent, 100);
    volumeOverlay.setIcon(volume == 0 ? R.drawable.web_video_full_mute : R.drawable.web_video_full_vol);

    // 更新设置的音量
    if (currentVolume != volume) {
      // Flag 0 changes the volume without showing the system volume UI.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
      currentVolume = volume;
    }
  }

  /**
   * A drag across the full width moves the target by half the duration. Example: width 2000, a 400
   * px drag and a 25 percent start give 35 percent, so 70000 ms of 200000. The seek is only stored
   * here and is applied on ACTION_UP.
   */
  private void seekByGesture(double distanceX) {
    if(!controller.isFullScreen()){
      return;
    }
    if(controller!=null){
      controller.hide(false);
    }
    if (seekOverlay == null) {
      seekOverlay = new GestureProgressView(getContext());
      FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      progressParams.gravity = Gravity.CENTER;
      this.addView(seekOverlay, progressParams);
    }
    seekOverlay.setVisibility(View.VISIBLE);
    int duration = (int) player.getDuration();
    int deltaPercent = (int) (distanceX * 50 / getWidth());
    int position = 0;
    int progressPercent = startProgressPercent + deltaPercent;
    int delta = (int) (duration * progressPercent * 0.01);
    // Out-of-range targets are clamped to 0 or the duration, and the percent is set to match.
    if(delta > duration) {
      position = duration;
      progressPercent = 100;
    } else if (delta < 0) {
      position = 0;
      progressPercent = 0;
    } else {
      position = delta;
    }

    seekOverlay.updateProgress(progressPercent, duration, (int)distanceX);
    pendingSeekPosition = position;
    controller.setGestureProgress(position);
    liteProgressBar.setProgress((int) (pendingSeekPosition * 100 / player.getDuration()));
  }

  private boolean isOverlayShowing() {
    // ACTION_UP uses this to tell a finished drag from a tap.
    return (volumeOverlay != null && volumeOverlay.getVisibility() == View.VISIBLE) ||
            (seekOverlay != null && seekOverlay.getVisibility() == View.VISIBLE) ||
            (brightnessOverlay != null && brightnessOverlay.getVisibility() == View.VISIBLE);
  }

  private void hideOverlays() {
    if (volumeOverlay != null) volumeOverlay.setVisibility(View.GONE);
    if (seekOverlay != null) seekOverlay.setVisibility(View.GONE);
    if (brightnessOverlay != null) brightnessOverlay.setVisibility(View.GONE);
  }

  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    // Trackball input only reveals the controller; it is consumed whenever controls and a player
    // exist.
    if (!hasController() || player == null) {
      return false;
    }
    maybeShowController(true);
    return true;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Entering landscape may show the first-time guide, and leaving for portrait dismisses it; an
    // open speed menu is closed either way.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // 切换到竖屏时隐藏引导
      dismissFirstEnterGuide();
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      showFirstEnterGuide();
    }
    if (speedMenu != null && speedMenu.getVisibility() == View.VISIBLE) {
      speedMenu.setVisibility(GONE);
    }
    super.onConfigurationChanged(newConfig);
  }

  private void showFirstEnterGuide() {
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (preferences == null) {
        preferences = getContext().getSharedPreferences("video_player_shared_preference", Context.MODE_PRIVATE);
      }
      // The flag defaults to true, so the guide appears on the first landscape entry. It is set to
      // false as soon as the guide is shown, so it does not return even if never confirmed.
      if (preferences.getBoolean("firstEnterFullScreen", true)) {
        firstEnterGuide.setVisibility(View.VISIBLE);
        View gestureGuide = findViewById(R.id.gesture_guide);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(gestureGuide.getLayoutParams());
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // The gesture guide is placed a quarter of the display height from the top and centred
        // horizontally.
        layoutParams.setMargins(0, (int) ((screenHeight / 4)), 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gestureGuide.setLayoutParams(layoutParams);
        // Playback is paused behind the guide, and the confirm button resumes it.
        controller.hide();
        controller.pause();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstEnterFullScreen", false);
        editor.apply();
      } else if (useController){
        controller.show();
      }
    }
  }

  private void dismissFirstEnterGuide() {
    if (firstEnterGuide != null) {
      if (firstEnterGuide.getVisibility() == VISIBLE) {
        // Acts only once showFirstEnterGuide has loaded the preferences, which always happens
        // before the guide can become visible.
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("firstEnterFullScreen", false);
          editor.apply();
          firstEnterGuide.setVisibility(GONE);
          controller.show();
        }
      }
    }
  }

  public void setTitleText(String title) {
    controller.setTitleText(title);
  }

  public int getCurBrightnessValue() {
    return curBrightness;
  }

  public void setProgressUpdateListener(NoPlayerHelperPlayerControlView.ProgressUpdateListener listener) {
    this.progressUpdateListener = listener;
    Log.d("mtest", "playerView  setProgressUpdateListener: " + listener.hashCode() + "  playerView: " + hashCode());
  }

  public void setPreBtnEnable(boolean enable) {
    controller.getPreImg().setClickable(enable);
    // Disabled buttons stay visible at 30 percent opacity and stop taking clicks.
    controller.getPreImg().setAlpha(enable ? 1.0f : 0.3f);
  }

  public void setNextBtnEnable(boolean enable) {
    controller.getNextImg().setClickable(enable);
    controller.getNextImg().setAlpha(enable ? 1.0f : 0.3f);
  }

  private boolean hasController() {
    if (useController) {
      // When controls are enabled, the controller must exist; checkNotNull throws otherwise.
      com.google.android.exoplayer2.util.Assertions.checkNotNull(controller);
      return true;
    }
    return false;
  }

  private boolean toggleController() {
    if (!hasController() || player == null) {
      return false;
    }
    // A hidden controller is revealed; a visible one hides only when hideOnTouch is set.
    // controlsListener hears every handled tap.
    if (!controller.isVisible()) {
      maybeShowController(true);
    } else if (hideOnTouch) {
      controller.hide();
    }
    if (controlsListener != null) {
      controlsListener.onControlsTap();
    }
    return true;
  }

  /** Returns whether the controller should be shown when in auto show mode. */
  private boolean shouldAutoShowController() {
    if (player == null) {
      return true;
    }
    int state = player.getPlaybackState();
    // In ExoPlayer, state 1 is idle and 4 is ended; those are the only states that keep controls
    // up indefinitely. With no player the answer is true.
    return autoShowController && (state == 1 || state == 4);
  }

  private void maybeShowController(boolean isForced) {
    if (isAdPlaying() && hideDuringAds) {
      return;
    }
    if (hasController()) {
      // A controller already shown without timeout keeps being refreshed, so it stays up
      // indefinitely until told otherwise.
      boolean wasShowingIndefinitely = controller.isVisible() && controller.getShowTimeoutMs() <= 0;
      boolean shouldShowIndefinitely = shouldAutoShowController();
      if (isForced || wasShowingIndefinitely || shouldShowIndefinitely) {
        setControllerVisibleState(shouldShowIndefinitely);
      }
    }
  }

  private void setControllerVisibleState(boolean visible) {
    if (!hasController()) {
      return;
    }
    // Show the controller with the specified timeout.
    controller.setShowTimeoutMs(visible ? 0 : controllerTimeoutMs);
    controller.show();
  }

  private boolean isAdPlaying() {
    return player != null && player.isPlayingAd() && player.getPlayWhenReady();
  }

  private void updateShutterVisibility(boolean showNew) {
    // With tracks present, the shutter is shown when a fresh player arrives and content is not
    // kept. It is also shown when no renderer of type 2, video in ExoPlayer, has a selection, as
    // in audio-only media. The shutter is hidden again only by onRenderedFirstFrame.
    if(player != null && !player.getCurrentTrackGroups().isEmpty()){
      if (showNew && !keepContentOnReset) {
        openShutter();
      }
      com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
      for (int i = 0; i < trackSelections.length; i++) {
        if (player.getRendererType(i) == 2 && trackSelections.get(i) != null) {
          // A video track is selected, leave the shutter as it is.
          return;
        }
      }
      openShutter();
      return;
    }
    // With no player or no tracks, the last frame stays covered unless keepContentOnReset is set.
    if (!keepContentOnReset) {
      openShutter();
    }
  }

  public void setShutterAlpha(boolean isReset){
  }

  private void openShutter(){
    if (shutterView != null) {
      shutterView.setVisibility(VISIBLE);
    }
    Log.d("pvlog", "PlayerView-closeShutter-->");
  }

  public void updateBuffering(String buffer) {
    if (bufferingView == null) {
      return;
    }

    // The spinner is wanted only in state 2, buffering: always in mode 2, or in mode 1 while
    // playWhenReady is set.
    boolean showBufferingSpinner =
            player != null
                    && player.getPlaybackState() == 2
                    && (showBuffering == 2
                    || (showBuffering == 1 && player.getPlayWhenReady()));
    Log.d("pvlog","PlayerView-updateBuffering-player.getPlayWhenReady()->" + player.getPlayWhenReady()
            +"-player.getPlaybackState()->" + player.getPlaybackState()
            +"-showBuffering->" + showBuffering
            +"-SHOW_BUFFERING_ALWAYS->2-SHOW_BUFFERING_WHEN_PLAYING->1");

    if(showBufferingSpinner) {
      Log.d("pvlog", "PlayerView-updateBuffering-VISIBLE" + "-mark->" + buffer);
      bufferingView.setVisibility(VISIBLE);
      // The spinner is started only when no animation is running, so repeated calls do not restart
      // it.
      if(bufferingView.getAnimation() == null || !bufferingView.getAnimation().hasStarted())
      { bufferingView.start(); }
    } else {
      Log.d("pvlog", "PlayerView-updateBuffering-GONE" + "-mark->" + buffer);
      bufferingView.setVisibility(GONE);
      bufferingView.stop();
    }
  }

  public void showBufferingView(){
    // Starts only when no animation has started, so repeated buffering states leave a running
    // spinner as it is.
    if(lastBufferingView != null) {
      if(lastBufferingView.getAnimation() == null || !lastBufferingView.getAnimation().hasStarted())
      {
        lastBufferingView.setVisibility(View.VISIBLE);
        lastBufferingView.start();
        DebugConfig.log("200802p-PlayerView-showBufferingView-in-last->");
      }
    }
  }
  public void hideBufferingView(){
    if(lastBufferingView != null) {
      lastBufferingView.setVisibility(View.GONE);
      lastBufferingView.stop();
      DebugConfig.log("200802p-PlayerView-dismissBufferingView-in-last->");
    }
  }
  /**
   * Hidden controls keep their layout but become transparent and disabled. The extra back button
   * exo_back_d is shown at the same time so the user can still leave, unless the first vararg is
   * true.
   */
  public void setControlsVisible(boolean visible, boolean... lock) {
    if (controller != null) {
      if (visible) {
        controller.setAlpha(1.0f);
        controller.setEnabled(true);
        findViewById(R.id.exo_back_d).setVisibility(View.GONE);
      }
      else {
        controller.setAlpha(0.0f);
        controller.setEnabled(false);
        if (lock != null && lock.length > 0 && lock[0]) {
          // keep the back button hidden
        }else{
          findViewById(R.id.exo_back_d).setVisibility(VISIBLE);
        }
      }
    }
  }

  private void updateContentDescription() {
    NoPlayerHelperPlayerControlView controller = this.controller;
    // Describes the action a tap would take: hide when controls are visible and hideOnTouch is
    // set, show when they are hidden.
    if ( controller == null || !useController) {
      setContentDescription(null);
    } else if (controller.getVisibility() == VISIBLE) {
      setContentDescription(hideOnTouch ? getResources().getString(R.string.exo_controls_hide) : null);
    } else {
      setContentDescription(getResources().getString(R.string.exo_controls_show));
    }
  }

  private boolean isSeekKey(int keyCode) {
    // Covers all eight D-pad directions plus the centre key.
    return keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
  }

  private static void applyResizeMode(AspectRatioFrameLayout layout,  int resizeMode) {
    layout.setResizeMode(resizeMode);
  }

  /**
   * Rotates around the view centre, then scales so the rotated bounds fill the view again.
   * Example: a 1920x1080 view turned 90 degrees maps to 1080x1920, scaled by 1920/1080 in x and
   * 1080/1920 in y. A zero size or zero rotation sets an identity matrix, which also clears an
   * earlier transform.
   */
  private static void applyRotation(TextureView textureView,int rotationDegrees) {
    Matrix textureViewMatrix = new Matrix();
    float textureViewWidth = textureView.getWidth();
    float textureViewHeight = textureView.getHeight();
    if (textureViewWidth != 0.0f && textureViewHeight != 0.0f && rotationDegrees != 0) {
      float pivotX = textureViewWidth / 2;
      float pivotY = textureViewHeight / 2;
      textureViewMatrix.postRotate(rotationDegrees, pivotX, pivotY);

      RectF originalTextureRect = new RectF(0, 0, textureViewWidth, textureViewHeight);
      RectF rotatedTextureRect = new RectF();
      textureViewMatrix.mapRect(rotatedTextureRect, originalTextureRect);
      textureViewMatrix.postScale(
              textureViewWidth / rotatedTextureRect.width(),
              textureViewHeight / rotatedTextureRect.height(),
              pivotX,
              pivotY);
    }
    textureView.setTransform(textureViewMatrix);
  }

  private final class ComponentListener
      implements Player.EventListener,
          NoPlayerHelperPlayerControlView.VisibilityListener,
          TextOutput,
          com.google.android.exoplayer2.video.VideoListener,
          OnLayoutChangeListener {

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
      DebugConfig.log("200802p-PlayerView-onPlayerStateChanged-playbackState->" + playbackState);
      // Each state change refreshes both spinners: the view spinner is shown in state 2,
      // buffering, and hidden otherwise.
      updateBuffering("onPlayerStateChanged");
      onStateReset();
       if(playbackState == 2
               ){
        showBufferingView();
      }else {
        hideBufferingView();
      }
       boolean ret = false;
       // In state 4, ended, the end listener is consulted. The ended state never reaches
       // maybeShowController here, and ads with hideDuringAds hide the controller instead.
       if(playbackState == 4 && playEndListener != null){
         ret = playEndListener.onPlayEnded();
       }
      if (isAdPlaying() && hideDuringAds) {
        setControllerHidden();
      } else if(!ret && 4 != playbackState) {
        maybeShowController(false);
      }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      // Ad transitions hide the controller when hideDuringAds is set.
      if (isAdPlaying() && hideDuringAds) {
        setControllerHidden();
      }
    }

    @Override
    public void onRepeatModeChanged(int state) {

    }
    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
      // Errors are passed on with keep 0 and no extra message.
      if(playerErrorListener != null){
        playerErrorListener.onPlayerError(error,0,null);
      }
    }

    @Override
    public void onTracksChanged(TrackGroupArray tracks, com.google.android.exoplayer2.trackselection.TrackSelectionArray selections) {
      // A track change re-evaluates the shutter without treating the player as new.
      updateShutterVisibility(false);
    }

    @Override
    public void onVideoSizeChanged(int width, int height,  int unappliedRotationDegrees, float pixelWidthHeightRatio) {
      // Example: 1440x1080 with pixel ratio 4/3 gives 1920 / 1080, about 1.78; a zero dimension
      // gives 1.
      float videoAspectRatio = height == 0 || width == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
      if (surfaceView instanceof TextureView) {
        // Try to apply rotation transformation when our surface is a TextureView.
        if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
          // We will apply a rotation 90/270 degree to the output texture of the TextureView.
          // In this case, the output video's width and height will be swapped.
          videoAspectRatio = 1 / videoAspectRatio;
        }
        // Detaches the listener from an earlier rotation before the new one decides whether it is
        // needed, so it is never added twice.
        if (rotation != 0) {
          surfaceView.removeOnLayoutChangeListener(this);
        }
        rotation = unappliedRotationDegrees;
        if (rotation != 0) {
          // The texture view's dimensions might be changed after layout step.
          // So add an OnLayoutChangeListener to apply rotation after layout step.
          surfaceView.addOnLayoutChangeListener(this);
        }
        applyRotation((TextureView) surfaceView, rotation);
      }
      onAspectRatioChanged(
              videoAspectRatio,
              contentFrame,
              surfaceView);
    }

    @Override
    public void onRenderedFirstFrame() {
      if (shutterView != null) {
        shutterView.clearAnimation();
        shutterView.setVisibility(INVISIBLE);
        setShutterAlpha(false);
      }
      hideBufferingView();
      setControlsVisible(true);
      if (firstFrameListener != null) {
        firstFrameListener.done();
      }
      if (videoComposer != null && !hdrEnabled) {
       toggleHdr(true);
        TaskScheduler.postDelayed(new Runnable() {
          @Override
          public void run() {
            toggleHdr(true);
          }
        }, 100L);
      }
      DebugConfig.log("PlayerView-onRenderedFirstFrame-->");
    }

    @Override
    public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
      if (subtitleView != null) {
        // Cues go to the subtitle view when the layout provides one.
        subtitleView.onCues(cues);
      }
    }

    @Override
    public void onLayoutChange(
        View view,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom) {
      // Registered only while rotation is nonzero, so the transform is rebuilt with the
      // TextureView's size after layout.
      applyRotation((TextureView) view, rotation);
    }

    @Override
    public void onVisibilityChange(int visibility) {
      updateContentDescription();
    }
  }

  private void onStateReset() {
  }

  /**
   * Protected so subclasses can react to a new aspect ratio; the default only forwards it to the
   * content frame.
   */
  protected void onAspectRatioChanged(float videoAspectRatio,  AspectRatioFrameLayout contentFrame,
      View surfaceView) {
    if(contentFrame != null){
      contentFrame.setAspectRatio(videoAspectRatio);
    }
  }
  public void setOnRenderedFirstFrame(FirstFrameListener listener){
    this.firstFrameListener = listener;
  }

  /**
   * Showing the icon schedules its hiding after lockHideDelayMs; hiding it cancels nothing.
   */
  public void toggleLock() {
    if (unlockImage.getVisibility() == VISIBLE) {
      unlockImage.setVisibility(GONE);
    } else {
      unlockImage.setVisibility(VISIBLE);
      scheduleHideUnlock();
    }
  }

  /**
   * locked is cleared even when the overlay is already gone. The controller is shown only when the
   * overlay was visible and the first vararg is not true.
   */
  public void hideLock(boolean... opt) {
    locked = false;
    if (lockOverlay.getVisibility() != GONE) {
      lockOverlay.setVisibility(View.GONE);
      if (opt == null || opt.length < 1 || !opt[0]) {
        if (controller != null) {
          controller.show(false);
        }
      }
    }
  }

  /**
   * After this call onTouchEvent consumes all touches, until hideLock runs from the unlock icon.
   */
  public void lockScreen() {
    locked = true;
    if (controller != null) {
      controller.hide();
    }
    unlockImage.setVisibility(VISIBLE);
    lockOverlay.setVisibility(VISIBLE);
    scheduleHideUnlock();
  }

  private void scheduleHideUnlock() {
    // Removing first restarts the 3000 ms window on each tap instead of stacking several hide
    // tasks.
    removeCallbacks(hideUnlockRunnable);
    postDelayed(hideUnlockRunnable, lockHideDelayMs);
  }

  public void setOnBackClickListener(View.OnClickListener backClickListener) {
    this.backClickListener = backClickListener;
    // The same listener serves this view's four back buttons and the controller's back button.
    controller.setOnBackClickListener(backClickListener);
  }

  public void setAudioClickListener(View.OnClickListener audioClickListener){
    this.audioClickListener = audioClickListener;
  }
  public void setMoreClickListener(View.OnClickListener moreClickListener){
    this.moreClickListener = moreClickListener;
  }

  public void setResolutionClickListener(View.OnClickListener listener){
    this.resolutionClickListener = listener;
  }

  public int getResolutionIndex() {
    return resolutionIndex;
  }
  private void openResolutionList() {
    // Full screen here means the activity requested sensor landscape; on that path the context
    // must be a FragmentActivity for the fragment to be shown.
    boolean isFullScreen = ((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    if (isFullScreen) {
      if (resolutionFragment == null) {
        resolutionFragment = new LandscapeVideoListFragment();
      }
      // The select listener is set again on each open and forwards the chosen index to
      // resolutionSelectListener.
      resolutionFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
        @Override
        public void select(int position) {
          try{
            DebugConfig.log("PlayerView-open_resolution-setSelectItem-index->" + position);
            if (resolutionSelectListener != null) {
              resolutionSelectListener.select(position);
            }
            DebugConfig.log("PlayerView-open_resolution-setSelectItem-99->");
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
      resolutionFragment.setItems(resolutionNames, getResolutionIndex());
      resolutionFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");

      controller.hide(true);
    } else {
      // Outside full screen the inline resolution button's click handler takes over, which
      // forwards to resolutionClickListener.
      resolutionButton.performClick();
    }
  }

  public void setSelectIndexOfResolution(ResolutionSelectListener listener){
    this.resolutionSelectListener = listener;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public interface ResolutionSelectListener {
    void select(int position);
  }

  public void setSubtitlesDataList(List<StreamInfo> subtitlesData) {
    this.subtitlesData = subtitlesData;
    // A non-empty list enables subtitles and gets an "off" entry inserted at index 0 of the
    // caller's own list, so index 0 always means off.
    subtitleEnabled = subtitlesData != null && subtitlesData.size() > 0;
    if (subtitlesData != null && subtitlesData.size() > 0) {
      subtitlesData.add(0, new StreamInfo("", "off", 0));
    }
  }

  public List<StreamInfo> getSubtitlesDataList() { return subtitlesData; }

  public void setSubtitleSelectIndex(int index) { this.subtitleSelectIndex = index; }

  public int getSubtitleSelectIndex() { return subtitleSelectIndex; }

  public String getSubtitleSelectText() {
    try {
      // An index outside the list, or a null list, is caught and yields an empty string.
      return subtitlesData.get(subtitleSelectIndex).resolution;
    } catch (Exception e) { e.printStackTrace(); }
    return "";
  }

  public String getSubtitleSelectUrl() {
    try {
      return subtitlesData.get(subtitleSelectIndex).url;
    } catch (Exception e) { e.printStackTrace(); }
    return "";
  }


  private void openSubtitleList() {
    if (!subtitleEnabled) {
      return;
    }
    try {
      // Outside sensor landscape the caller's inline runnable runs instead. If the context is not
      // an Activity, the exception is printed and the fragment path below is taken.
      if (((Activity)getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        if (subtitleLittleRunnable != null) {
          subtitleLittleRunnable.run();
        }
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (subtitleFragment == null) {
      subtitleFragment = new LandscapeVideoListFragment();
    }
    // The list shows each entry's resolution field; index 0 is the inserted off entry.
    List<String> subtitlesName = new ArrayList<>();
    for (StreamInfo info : getSubtitlesDataList()) {
      subtitlesName.add(info.resolution);
    }
    subtitleFragment.setItems(subtitlesName, getSubtitleSelectIndex());
    subtitleFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
      @Override
      public void select(int position) {
        try{
          DebugConfig.log("PlayerView-open_subtitleListFragment-setSelectItem-index->" + position);
          if (subtitleSelectListener != null) {
            subtitleSelectListener.select(position);
          }
          DebugConfig.log("PlayerView-open_subtitleListFragment-setSelectItem-99->");
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    });
    subtitleFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");
    controller.hide(true);
  }

  public void set_open_subtitle_little_runnable(Runnable fun) {
    this.subtitleLittleRunnable = fun;
  }

  public void setSelectIndexOfsubtitle(ResolutionSelectListener l) {
    this.subtitleSelectListener = l;
  }

  /**
   * Filled in the constructor; the list order fixes the indexes used by the speed chooser and by
   * getIndexSpeed.
   */
  private List<Float> speedValues = new ArrayList<>();
  private float speed = 1.0f;  //默认为1
  private Runnable speedLittleRunnable;
  private View.OnClickListener speedClickListener;
  private LandscapeVideoListFragment speedFragment;
  private PlaySpeedChoosePopupMenu speedMenu;
  private String nextVideoTitle;
  private String nextVideoExtra;
  public PlayEndListener playEndListener;
  private NextPlayListener nextStartListener;
  private SharedPreferences preferences;
  public interface NextPlayListener {
    void onNextPlay(String nextVideoTitle, String nextVideoExtra);
  }

  /**
   * Dismissing the menu applies its chosen speed to the player and to the controller's icon;
   * this.speed is left unchanged. A tap on the controller's speed button hides the controller,
   * preselects the player's current speed and pins the menu to the right, 20 dp in portrait and 80
   * dp in landscape.
   */
  private void initSpeedMenu() {
    speedMenu = findViewById(R.id.play_speed_layout);
    speedMenu.setOnDismissListener(new DismissListener() {
      @Override
      public void onDismiss() {
        float speed = speedMenu.getMSpeed();
        player.setPlaybackParameters(new PlaybackParameters(speed));
        controller.setSpeedImageResource(speed);
      }
    });
    this.controller.setOnSpeedClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        controller.hide();
        speedMenu.setSpeed(player.getPlaybackParameters().speed);
        LayoutParams speedParams = new LayoutParams(speedMenu.getLayoutParams());
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          speedParams.setMargins(0, 0, DensityUtil.dpToPx(getContext(), 20.0f), 0);
        } else {
          speedParams.setMargins(0, 0, DensityUtil.dpToPx(getContext(), 80.0f), 0);
        }
        speedParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        speedMenu.setLayoutParams(speedParams);
        speedMenu.setVisibility(View.VISIBLE);
      }
    });
  }

  public List<Float> getSpeedData() {
    return speedValues;
  }

  /**
   * Also updates the full-screen label. Example: 1.5f shows as "1.5x" and 1.0f as "1.0x".
   */
  public void setSpeed(float speed) {
    this.speed = speed;
    player.setPlaybackParameters(new PlaybackParameters(speed));
    fullSpeedText.setText(speed + "x");
  }

  public float getSpeed() {
    return speed;
  }

  public int getIndexSpeed() {
    // Exact float comparison matches because selections come from this same list; a value not in
    // the list gives index 3.
    for (int i = 0; i < speedValues.size(); i++) {
      if (speedValues.get(i) == speed) {
        return i;
      }
    }
    return 3; // 默认是1倍
  }

  public void setFullSpeedOnClickListener(View.OnClickListener listener) {
    this.speedClickListener = listener;
  }

  private void openSpeedList() {
    boolean isFullScreen = ((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    if (isFullScreen) {
      if (speedFragment == null) {
        speedFragment = new LandscapeVideoListFragment();
      }
      // Labels follow the list order, for example "0.25x" first, so a selected position maps
      // straight back to speedValues.
      List<String> speedDataToStr = new ArrayList<>();
      for (Float speed : getSpeedData()) {
        speedDataToStr.add(speed + "x");
      }
      speedFragment.setItems(speedDataToStr, getIndexSpeed());
      speedFragment.setOnSelectListener(new LandscapeVideoListFragment.OnSelectListener() {
        @Override
        public void select(int position) {
          try{
            DebugConfig.log("PlayerView-open_speedListFragment-setSelectItem-index->" + position);
            setSpeed(getSpeedData().get(position));
            AnalyticsReporter.logEventWithParam("dl_video_player_speed_change", "speed", getSpeedData().get(position) + "");
            DebugConfig.log("PlayerView-open_speedListFragment-setSelectItem-99->");
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
      speedFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "VideoDetailsActiv");
      controller.hide(true);
    } else {
      // Outside sensor landscape the caller's inline runnable handles speed selection.
      if (speedLittleRunnable != null) {
        speedLittleRunnable.run();
      }
    }
  }

  public void set_open_speed_little_runnable(Runnable fun) {
    this.speedLittleRunnable = fun;
  }

  public void setNextStartPlay(NextPlayListener nextStartPlay){
    this.nextStartListener = nextStartPlay;
  }

  private void onReplayClick(){
    // The shutter and spinner cover the view and the controls are hidden until the next first
    // frame is rendered, which reverses all three.
    shutterView.setVisibility(VISIBLE);
    showBufferingView();
    setControlsVisible(false);

    if (controller != null) {
      controller.seekToDefault();
    }
    cancelCountdown();
    endLayout.setVisibility(GONE);
  }

  private void onNextPlayClick(){
    // Selections are reset before the listener runs, so the next item starts at 1x with subtitles
    // off.
    resetSelections();
    endLayout.setVisibility(GONE);
    if(nextStartListener != null){
      nextStartListener.onNextPlay(nextVideoTitle,nextVideoExtra);
    }
  }



  private void cancelCountdown() {
    if(countdownTimer != null){
      countdownTimer.cancel();
      // Marks the timer cancelled and drops it, so a later countdown needs a new instance.
      countdownTimer.cancelled = true;
      countdownTimer = null;
    }
  }

  public void setPlayEndListener(PlayEndListener playEndListener) {
    this.playEndListener = playEndListener;
  }

  public void setOnOrientationClickListener(View.OnClickListener onOrientationClickListener){
    controller.setOnOrientationClkListener(onOrientationClickListener);
  }

  public void setOnFsClickListener(View.OnClickListener onOrientationClickListener){
    controller.setOnFsClickListener(onOrientationClickListener);
  }

  public View getmDownBtn (){
    return controller.getmDownBtn();
  }

  public void setOnDownloadClickListener(ControlCallbacks.DownloadListener2 listener){
    controller.setOnDownloadClickListener(listener);
  }

  public interface PlayerErrorListener{
    void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error,int keep,String extMsg);
  }
  private PlayerErrorListener playerErrorListener;

  public void setOnPlayerError(PlayerErrorListener playerErrorListener){
    this.playerErrorListener = playerErrorListener;
  }
  public void setPlayErrorText(String errorText){
    if(errorHint != null) {
      errorHint.setText(errorText);
    }
  }

  public void setPlayErrorVisible(boolean visible) {
    if (visible) {
      errorLayout.setVisibility(VISIBLE);
    } else {
      errorLayout.setVisibility(GONE);
    }
    // The controller is hidden whether the error layout is shown or removed.
    controller.hide(false);
  }
  public void setErrorButtonClickListener(View.OnClickListener listener){
    if(errorButton != null){
      errorButton.setOnClickListener(listener);
    }
  }

  public void setOnPreNextClickListener(ControlCallbacks.PreNextListener listener){
    controller.setOnPreNextClickListener(listener);
  }

  public void setDottingListener(ControlCallbacks.DottingListener dottingListener) {
    this.dottingListener = dottingListener;
    controller.setDottingListener(dottingListener);
  }

  // 在切换剧集时，要重置全部选中
  public void resetSelections(){
    // -1 marks no resolution chosen and 0 picks the off subtitle entry. Only the speed field is
    // reset; the player keeps its playback speed until setSpeed runs.
    resolutionIndex = -1;
    subtitleSelectIndex = 0;
    speed = 1.0f;
  }

  public interface PlayEndListener{
    boolean onPlayEnded();
  }

  public void setLiveStreaming(boolean live) {
    // The flag also disables drag gestures and double taps in onTouchEvent and handleDoubleTap.
    // The listed seek, time and option views are hidden for live streams and shown again
    // otherwise.
    liveStreaming = live;

    setLiveViewVisibility(live, R.id.exo_more);
    setLiveViewVisibility(live, R.id.exo_audio_only);
    setLiveViewVisibility(live, R.id.exit_floatingW);
    setLiveViewVisibility(live, R.id.exo_resolution);

    setLiveViewVisibility(live, R.id.exo_position);
    setLiveViewVisibility(live, R.id.exo_duration);
    setLiveViewVisibility(live, R.id.exo_prev15_sec);
    setLiveViewVisibility(live, R.id.exo_next15_sec);

    setLiveViewVisibility(live, R.id.full_screen_bottom_layout_portrait_position);
    setLiveViewVisibility(live, R.id.full_screen_bottom_layout_landscape_position);
    setLiveViewVisibility(live, R.id.full_screen_bottom_layout_portrait_duration);
    setLiveViewVisibility(live, R.id.full_screen_bottom_layout_landscape_duration);
    setLiveViewVisibility(live, R.id.full_screen_news_video_player_seek);
    setLiveViewVisibility(live, R.id.exit_full_floatingW);

    setLiveViewVisibility(live, R.id.full_screen_speed_text);
    setLiveViewVisibility(live, R.id.full_screen_resolution);
    setLiveViewVisibility(live, R.id.full_screen_subtitle);

    setLiveViewVisibility(live, R.id.ivVideoCut);
    setLiveViewVisibility(live, R.id.exo_full_prev15_sec);
    setLiveViewVisibility(live, R.id.exo_full_next15_sec);
    setLiveViewVisibility(live, R.id.exo_audio_only_full);
    setLiveViewVisibility(live, R.id.full_screen_download);

    setLiveViewVisibility(live, R.id.news_video_player_lite_progress);

    liveMark.setVisibility(live ? VISIBLE : GONE);
    liveMarkFull.setVisibility(live ? VISIBLE : GONE);
  }

  /**
   * Views implementing LiveTypeSettable decide their own live appearance; the others are hidden
   * when live. An id missing from the layout throws inside the try, and the exception is printed
   * and ignored.
   */
  public void setLiveViewVisibility(boolean live, int resId) {
    try {
      View view = findViewById(resId);
      if (view instanceof LiveTypeSettable) {
        ((LiveTypeSettable) view).setLiveType(live);
      } else {
        view.setVisibility(live ? GONE : VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
