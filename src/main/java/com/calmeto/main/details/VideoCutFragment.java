/*
 * Shows a video cutting screen as an overlay fragment added into a container chosen by the caller,
 * with its settings packed by newInstance and read back in onCreate. onCreate creates the
 * VideoCutPresenter; after the first layout, init sizes the thumbnail strip and the preview from
 * the orientation and the static sourceBitmap, then hands the player views, paths and sizes to the
 * presenter. Meanwhile a background task scales sourceBitmap to the preview size, and a 300 ms
 * animation shrinks the preview into place. The compose button asks the presenter to compose and
 * opens the resulting file, and the background scaling and the recycle in onDestroy both hold
 * BITMAP_LOCK.
 */
package com.calmeto.main.details;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.videoplayer.exo.PlayerType;
import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.BitmapUtils;
import com.common.unit.FileUtil;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ToastUtil;
import com.calmeto.main.util.VideoCutPresenter;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.view.VideoCutView;

import free.speedvpn.video.downloader.R;

import java.io.File;

public class VideoCutFragment extends Fragment {
    /**
     * Snapshot assigned from outside before the fragment is shown. init uses its aspect ratio for
     * the preview size, and onDestroy recycles and clears it, so a later instance needs it set
     * again.
     */
    public static Bitmap sourceBitmap;

    /**
     * Guards sourceBitmap so the background scaler never reads it while onDestroy is recycling it.
     */
    private static final Object BITMAP_LOCK = new Object();

    private String path;
    private String videoPath;
    private String audioPath;

    private RecyclerView thumbnailList;
    private View shotView;
    private View dialogView;

    private ImageView playButton;
    private ImageView previewImageView;
    private ImageView composeButton;
    private ImageView backButton;

    private LinearLayout bgPicsLayout;
    private TextView durationText;

    private ProgressBar progressBar;

    private PlayerView playerView;

    private VideoCutPresenter composer;
    private VideoCutView cutView;
    private RelativeLayout cutViewLayout;
    private FrameLayout composeContainer;
    private PlayerView composePlayerView;

    private RelativeLayout rootLayout;

    /**
     * Number of thumbnails across the strip; init resets it to 15 in landscape and 7 in portrait.
     */
    private int segmentCount = 15;

    private int thumbWidth;
    private int thumbHeight;

    private int containerHeight;

    private int previewWidth;
    private int previewHeight;

    private int screenWidth;

    /**
     * Start position and duration come from the arguments and are -1 when the key was absent.
     */
    private long playPosition;
    private long playDuration;

    private int videoSourceWidth;
    private int videoSourceHeight;

    private boolean openRender;

    /**
     * The Context is kept for the toast and for opening the composed file, and is cleared again in
     * onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }


    /**
     * Pauses both playback and extraction in the presenter; onResume resumes both, so the pair
     * stays symmetric while the app is in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (composer != null) {
            composer.pause();
            composer.pauseExtraction();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (composer != null) {
            composer.resume();
            composer.resumeExtraction();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycling under the lock lets a scale already in progress finish first, and nulling the
        // field makes any later task see null and stop.
        synchronized (BITMAP_LOCK) {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
        }

        // init turned the built-in controller off for the preview, so it is switched back on here.
        if (playerView != null) {
            playerView.setUseController(true);
        }


        if (composer != null) {
            composer.release();
        }

        // onDestroy runs before onDetach, so getContext() is still non-null for the cache cleanup.
        deleteVideoCache();
    }

    /**
     * Packs every value into the arguments Bundle, so they survive the fragment being recreated;
     * onCreate reads them back under the same keys.
     */
    public static VideoCutFragment newInstance(String path, String videoPath, String audioPath, long curPlayPos,
                                               long playDur, int videoSourceW, int videoSourceH, boolean isOpenRender) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("videoPath", videoPath);
        args.putString("audioPath", audioPath);
        args.putLong("curPlayPos", curPlayPos);
        args.putLong("playDur", playDur);
        args.putInt("videoSourceW", videoSourceW);
        args.putInt("videoSourceH", videoSourceH);
        args.putBoolean("isOpenRender", isOpenRender);

        VideoCutFragment fragment = new VideoCutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Context context;
    /**
     * Set by show and run by dismiss after the fragment is removed.
     */
    private Runnable dismissCallback;
    /**
     * Set by show. dismiss returns early while it is null, so an instance never passed to show
     * cannot dismiss itself.
     */
    private FragmentManager fragmentManager;

    /**
     * Does nothing if either the overlay view or the fragment manager is null. An already added
     * instance is passed to show() instead of being added a second time. commitAllowingStateLoss lets
     * this run after the host saved its state, but the transaction is then not restored.
     */
    public void show(FragmentManager fragmentManager, String tags, int containerId, View dialogView, Runnable dismissCallback) {
        if (dialogView == null) {
            return;
        }

        if (fragmentManager == null) {
            return;
        }

        this.dismissCallback = dismissCallback;
        this.dialogView = dialogView;
        this.dialogView.setVisibility(View.VISIBLE);

        this.fragmentManager = fragmentManager;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (isAdded()) {
            fragmentTransaction.show(this);
        } else {
            fragmentTransaction.add(containerId, this, tags);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Removes the fragment, hides the overlay view given to show and then runs the caller's
     * callback; the back button also calls this.
     */
    public void dismiss() {
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commitAllowingStateLoss();
        if (dialogView != null) {
            dialogView.setVisibility(View.GONE);
        }
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every field keeps its Java default (null paths, 0 positions and
        // sizes) instead of the empty-string and -1 defaults below.
        if (getArguments() != null) {
            path = getArguments().getString("path", "");
            videoPath = getArguments().getString("videoPath", "");
            audioPath = getArguments().getString("audioPath", "");
            playPosition = getArguments().getLong("curPlayPos", -1);
            playDuration = getArguments().getLong("playDur", -1);
            videoSourceWidth = getArguments().getInt("videoSourceW", -1);
            videoSourceHeight = getArguments().getInt("videoSourceH", -1);
            openRender = getArguments().getBoolean("isOpenRender", false);


            Logger.d("mtest", "curPlayPos： " + playPosition + "  playDur: " + playDuration);
        }

        // Created before any view exists, so the lifecycle callbacks and init find a presenter
        // once onCreate has run.
        composer = new VideoCutPresenter();

        // Clears leftovers in the external video folder before this session starts; onDestroy
        // clears it again.
        deleteVideoCache();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videocut, container, false);

        backButton = rootView.findViewById(R.id.ivBack);
        composeButton = rootView.findViewById(R.id.ivCompose);
        bgPicsLayout = rootView.findViewById(R.id.llBgPics);
        previewImageView = rootView.findViewById(R.id.iv);
        shotView = rootView.findViewById(R.id.vShot);
        rootLayout = rootView.findViewById(R.id.rlRoot);
        // Opaque black until the reveal animation finishes and switches it to a translucent black.
        rootLayout.setBackgroundColor(Color.parseColor("#000000"));

        cutView = rootView.findViewById(R.id.videoCutView);

        playerView = rootView.findViewById(R.id.player_view);

        composePlayerView = rootView.findViewById(R.id.playerViewCompose);

        durationText = rootView.findViewById(R.id.tvDur);
        thumbnailList = rootView.findViewById(R.id.rv);
        cutViewLayout = rootView.findViewById(R.id.rlCutView);
        progressBar = rootView.findViewById(R.id.progressBar);
        playButton = rootView.findViewById(R.id.ivPlay);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fixed to VIDEO and passed to compose.
        playerType = PlayerType.VIDEO;

        // Deferred with post because views have no size yet inside onViewCreated. It is queued
        // before the bitmap task below, so init has set previewWidth and previewHeight by the time
        // that task reads them.
        view.post(VideoCutFragment.this::initAfterLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (composer == null) return;

                // While the presenter reports thumbnails pending, only a toast is shown and the
                // button stays visible.
                if (composer.getThumbsPending()) {
                    ToastUtil.show(context, ResourceUtil.getString(R.string.video_compose_wait));
                    return;
                }

                // Hidden before composing starts, so a second tap cannot start another compose.
                composeButton.setVisibility(View.GONE);

                composer.compose(playerType, new VideoCutPresenter.ComposeCallback() {
                    @Override
                    public void onComposed(String path) {
                        // Opens the file at the returned path with the Context held from onAttach.
                        FileUtil.openFile(context, path);
                    }
                });
                // Slides the thumbnail list in as soon as compose is requested, without waiting
                // for the callback.
                animateCutListIn();
            }
        });

        view.post(() -> {
        // With no snapshot supplied, there is nothing to scale or animate.
        if (sourceBitmap != null) {

            TaskScheduler.postBackground(new Runnable() {
                @Override
                public void run() {

                    final Bitmap scaleBitmap;
                    synchronized (BITMAP_LOCK) {
                        // Checked again under the lock, because onDestroy may have recycled and
                        // cleared the bitmap since the check on the UI thread.
                        if (sourceBitmap == null) {
                            return;
                        }
                        // Scaled while holding the lock, so the source cannot be recycled
                        // mid-scale; the target size comes from init, which ran earlier on the UI
                        // thread.
                        scaleBitmap = BitmapUtils.scaleBitmap(sourceBitmap, previewWidth, previewHeight, true);
                    }

                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the view update when the fragment was removed while scaling
                            // ran.
                            if (!isAdded()) {
                                return;
                            }
                            // Falls back to the unscaled source when scaling yields null.
                            if (scaleBitmap == null) {
                                previewImageView.setImageBitmap(sourceBitmap);
                            } else
                                previewImageView.setImageBitmap(scaleBitmap);

                            startShowAnimation();
                        }
                    });
                }
            });

        }
        });
    }


    private PlayerType playerType;

    /**
     * Stores the measured root width for init and startShowAnimation, then runs the setup that
     * depends on layout sizes.
     */
    private void initAfterLayout() {
        screenWidth = rootLayout.getWidth();
        int screenHeight = rootLayout.getHeight();

        Logger.d("mtest", "screenW: " + screenWidth + "  height: " + screenHeight);

        init();
    }

    /**
     * Derives the thumbnail and preview sizes from the orientation, the screen size and the
     * snapshot's aspect ratio. It then applies the preview width to the progress bar and both
     * player views and configures the presenter. 56 + 120 dp is reserved, matching the top and
     * bottom margins the reveal animation ends at.
     */
    private void init() {
        int type = getResources().getConfiguration().orientation;
        int screenHeight;
        int screenWidth_;
        if (type == Configuration.ORIENTATION_LANDSCAPE) {


            Logger.d("mtest", " ORIENTATION_LANDSCAPE");
            segmentCount = 15;
            screenHeight = DensityUtil.getScreenHeight(DvbApplication.getContext());
            screenWidth_ = DensityUtil.getScreenWidth(DvbApplication.getContext());
            // The smaller screen dimension is taken as the height, whichever way round the display
            // reports it.
            screenHeight = screenHeight > screenWidth_ ? screenWidth_ : screenHeight;

            containerHeight = screenHeight;
            // The strip spans the wider of the root width and the short screen side: for a 2400 x
            // 1080 screen and a 2400 px root, 2400 / 15 gives 160 px thumbnails.
            screenWidth_ = screenWidth > screenHeight ? screenWidth : screenHeight;
            thumbWidth = Math.round(screenWidth_ * 1f / segmentCount);
            thumbHeight = DensityUtil.dip2px(DvbApplication.getContext(), 48);

            int thumb_view_height = DensityUtil.dip2px(DvbApplication.getContext(), 56 + 120);
            // If 176 dp comes to 528 px, a 1080 px container leaves a preview height of 552 px.
            previewHeight = containerHeight - thumb_view_height;

            if (sourceBitmap != null) {
                int width = sourceBitmap.getWidth();
                int height = sourceBitmap.getHeight();
                // Width follows the snapshot's aspect ratio: a 1920 x 1080 snapshot gives 552 *
                // 1920 / 1080 = 981 px. Without a snapshot, previewWidth keeps its previous value,
                // which is 0 on the first pass.
                previewWidth = (int) (previewHeight * width * 1f / height);
            }
        } else {
            Logger.d("mtest", " ORIENTATION_VERTICAL");
            segmentCount = 7;
            screenHeight = DensityUtil.getScreenHeight(DvbApplication.getContext());
            screenWidth_ = DensityUtil.getScreenWidth(DvbApplication.getContext());

            // Portrait uses the measured root height, not the screen height, as the container
            // height.
            containerHeight = rootLayout.getHeight();

            // Both sizes become the short screen side, so on a 1080 x 2400 screen the strip is
            // 1080 px and each of the 7 thumbnails is round(154.3) = 154 px.
            screenHeight = screenHeight > screenWidth_ ? screenWidth_ : screenHeight;
            screenWidth_ = screenHeight;

            thumbWidth = Math.round(screenWidth_ * 1f / segmentCount);
            thumbHeight = DensityUtil.dip2px(DvbApplication.getContext(), 48);

            int thumb_view_height = DensityUtil.dip2px(DvbApplication.getContext(), 56 + 120);
            // The preview starts at the full strip width, and its height then follows the
            // snapshot's aspect ratio.
            previewWidth = screenWidth_;

            if (sourceBitmap != null) {
                int width = sourceBitmap.getWidth();
                int height = sourceBitmap.getHeight();
                previewHeight = (int) (previewWidth * height * 1f / width);

                // When the preview is too tall for the space left, the height is capped and the
                // width recomputed. For example, a 1080 x 1920 snapshot gives 1920 px, which is
                // capped to 2200 - 528 = 1672, and the width becomes 1672 * 1080 / 1920 = 940 px.
                if (previewHeight > containerHeight - thumb_view_height) {
                    previewHeight = containerHeight - thumb_view_height;
                    previewWidth = (int) (previewHeight * width * 1f / height);
                }
            }
        }

        // The progress bar and both player views share the preview width, and progress is measured
        // on a 0 to 100 scale.
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        lp.width = previewWidth;
        progressBar.setMax(100);

        ViewGroup.LayoutParams playerViewLayoutParams = playerView.getLayoutParams();
        playerViewLayoutParams.width = previewWidth;

        ViewGroup.LayoutParams composePlayerViewLayoutParams = composePlayerView.getLayoutParams();
        composePlayerViewLayoutParams.width = previewWidth;


        // Built-in controls are hidden while cutting; onDestroy turns them back on for playerView
        // only.
        playerView.setUseController(false);
        composePlayerView.setUseController(false);

        // configure receives the media paths, start position and sizes. bindViews then receives
        // the views and thumbnail geometry, using the application context rather than the
        // fragment's.
        composer.configure(playerView, composePlayerView, composeContainer, videoPath, audioPath, playPosition,
                playDuration, previewWidth, previewHeight, videoSourceWidth, videoSourceHeight);
        composer.bindViews(DvbApplication.getContext(), cutView, bgPicsLayout, previewImageView, durationText,
                progressBar, playButton, thumbWidth, thumbHeight, segmentCount, openRender);
    }


    /**
     * Grows the preview's margins from zero over 300 ms, so it shrinks from full size into the
     * area between 56 dp at the top and 120 dp at the bottom, centred horizontally.
     */
    private void startShowAnimation() {

        // Falls back to the root width when initAfterLayout stored zero or less.
        if (screenWidth <= 0) {
            screenWidth = rootLayout.getWidth();
        }
        float movedRange = screenWidth - previewWidth;

        int topRange = DensityUtil.dip2px(DvbApplication.getContext(), 56);
        int bottomRange = DensityUtil.dip2px(DvbApplication.getContext(), 120);
        // Half the free width goes to each side: a 2400 px root and a 981 px preview give 709.5,
        // so each side margin ends at 709 px.
        float maxLeftRange = movedRange / 2;
        previewImageView.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1f);
        animator.setDuration(300);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(animation -> updateRevealAnimation(topRange, bottomRange, maxLeftRange, animation));
        animator.start();
    }

    /**
     * Called on each animation frame with the eased fraction from 0 to 1; every margin is its full
     * value times that fraction, truncated to int.
     */
    private void updateRevealAnimation(int topRange, int bottomRange, float maxLeftRange, ValueAnimator animation) {
        float percent = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();

        layoutParams.topMargin = (int) (topRange * percent);
        layoutParams.bottomMargin = (int) (bottomRange * percent);

        layoutParams.leftMargin = (int) (maxLeftRange * percent);
        layoutParams.rightMargin = (int) (maxLeftRange * percent);
        previewImageView.requestLayout();

        // At the last frame the opaque black background becomes a translucent black.
        if (percent >= 1f) {
            rootLayout.setBackgroundColor(Color.parseColor("#cc000000"));
        }
    }

    /**
     * Hides the cut view while keeping its space, then slides the thumbnail list up from one list
     * height below into place over 360 ms with an overshoot; fillAfter keeps it at the end
     * position.
     */
    private void animateCutListIn() {
        cutViewLayout.setVisibility(View.INVISIBLE);
        // Cancels any slide still running before starting a new one.
        thumbnailList.clearAnimation();
        thumbnailList.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(360);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new OvershootInterpolator());
        thumbnailList.startAnimation(translateAnimation);
    }

    /**
     * Needs an attached fragment, since getContext() is dereferenced directly; called from
     * onCreate and onDestroy.
     */
    private void deleteVideoCache() {
        File videoDir = getContext().getExternalFilesDir("video");
        // getExternalFilesDir returns null when shared storage is unavailable
        if (videoDir != null && videoDir.exists()) {
            Logger.d("mtest", " video dir delete");
            FileUtil.deleteDir(videoDir.getPath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("mtest", " onActivityResult  requestCode: " + requestCode);
    }

}
