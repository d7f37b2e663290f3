/*
 * Shows the screenshot held in the static shotBitmap inside a container view, sized to the screen
 * height minus 168dp with its aspect ratio kept. A background task, holding the class lock,
 * watermarks a copy with a 48dp mark and saves it through MediaSaver. It then posts a step that
 * blurs a quarter-size thumbnail into the root background and fades out a shade view. show and
 * dismiss add or remove the fragment and toggle the anchor view. onDestroy recycles both bitmaps
 * under the same class lock, and returning from the request with code 111 makes onResume dismiss.
 */
package com.calmeto.main.details;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.videoplayer.util.MediaSaver;
import com.common.unit.BitmapUtils;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.DensityUtil;
import com.calmeto.main.util.BitmapBlur;
import com.calmeto.main.start.DvbApplication;
import com.google.android.exoplayer2.util.Log;

import free.speedvpn.video.downloader.R;

public class ScreenShotFragment extends Fragment {
    private ImageView backButton;
    private ImageView imageView;
    private View shadeView;
    /**
     * Static, so it is shared by all instances; onCreate sets it to true.
     */
    public static boolean created = false;
    private String path;
    private Context context;
    private RelativeLayout rootLayout;
    private boolean isHoriShow = true;
    /**
     * The caller must set this before the view is created. onDestroy recycles it and sets it to
     * null, so it has to be set again for each showing.
     */
    public static Bitmap shotBitmap;
    private int screenHeight;
    private int screenWidth;
    private int imageHeight;
    private int imageWidth;
    private Runnable onDismiss;
    private View anchorView;
    /**
     * Remembered by show; dismiss does nothing until show has run with a non-null manager.
     */
    private FragmentManager fragmentManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored so the background task can tell whether the fragment is still attached; onDetach
        // clears it, and the task returns early when it is null.
        this.context = context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same lock as the watermarking task, so the bitmaps cannot be recycled while
        // that task is reading or writing them.
        synchronized (ScreenShotFragment.class) {
            if (shotBitmap != null) {
                shotBitmap.recycle();
                shotBitmap = null;
            }
            if (savedBitmap != null) {
                savedBitmap.recycle();
                savedBitmap = null;
            }
        }
    }

    public static ScreenShotFragment newInstance(String param1) {
        ScreenShotFragment fragment = new ScreenShotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns without doing anything if the anchor or the manager is null. Otherwise it makes the
     * anchor visible, then shows the fragment if it is already added or adds it to
     * containerViewId, committing with state loss allowed.
     */
    public void show(FragmentManager fragmentManager, String tag, int containerViewId, View anchorView, Runnable onDismiss) {
        if (anchorView == null) {
            return;
        }
        if (fragmentManager == null) {
            return;
        }
        this.onDismiss = onDismiss;
        this.anchorView = anchorView;
        anchorView.setVisibility(View.VISIBLE);
        this.fragmentManager = fragmentManager;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (isAdded()) {
            transaction.show(this);
        } else {
            transaction.add(containerViewId, this, tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * The removal commit is scheduled rather than run at once, so the anchor is hidden and
     * onDismiss runs before the fragment's view is actually torn down.
     */
    public void dismiss() {
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        created = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_screenshot, container, false);
        backButton = view.findViewById(R.id.ivBack);
        imageView = view.findViewById(R.id.iv);
        shadeView = view.findViewById(R.id.vShot);
        rootLayout = view.findViewById(R.id.rlRoot);
        return view;
    }

    private Bitmap savedBitmap;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Screen size comes from the application context and sets the display size of the image.
        screenWidth = DensityUtil.getScreenWidth(DvbApplication.getContext());
        screenHeight = DensityUtil.getScreenHeight(DvbApplication.getContext());
        Log.e("mtest", "screenW :" + screenWidth + "  screenH: " + screenHeight);
        if (requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isHoriShow = true;
        } else {
            isHoriShow = false;
        }

        // Worked example: for a 2000px screen at density 3, 168dp is 504px, so the height is 1496;
        // a 1080×1920 bitmap then gets a width of 1496 × 1080 / 1920 = 841.
        imageHeight = screenHeight - DensityUtil.dp2px(DvbApplication.getContext(), 168f);
        if (shotBitmap != null) {
            int originW = shotBitmap.getWidth();
            int originH = shotBitmap.getHeight();
            imageWidth = (int) (imageHeight * originW * 1.0f / originH);
        }

        // Fallback when there is no bitmap, or the ratio gives a width of zero or less: the screen
        // width minus 296dp.
        if (imageWidth <= 0) {
            imageWidth = screenWidth - DensityUtil.dp2px(DvbApplication.getContext(), 148f * 2);
        }

        imageView.getLayoutParams().width = imageWidth;
        imageView.getLayoutParams().height = imageHeight;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        boolean noPath = TextUtils.isEmpty(path);
        if (shotBitmap != null) {
            imageView.setImageBitmap(shotBitmap);
            // Watermark and save off the main thread, then blur the background on it
            TaskScheduler.postBackground(() -> {
                // Holds the lock that onDestroy also takes; it stops early if the fragment has
                // detached or the bitmap is gone or recycled.
                synchronized (ScreenShotFragment.class) {
                if (context == null || shotBitmap == null || shotBitmap.isRecycled()) {
                    return;
                }
                Bitmap mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.mark);
                if (mark != null) {
                    int markW = DensityUtil.dp2px(context, 48f);
                    int markH = DensityUtil.dp2px(context, 48f);
                    // Scales the mark to a 48dp square only when its decoded size differs; if
                    // scaling returns null, the unscaled mark is used.
                    if (mark.getWidth() != markW || mark.getHeight() != markH) {
                        Bitmap markSmall = BitmapUtils.createScaledBitmap(mark, markW, markH, true);
                        if (markSmall != null) {
                            mark = markSmall;
                        }
                    }
                    int right = DensityUtil.dp2px(context, 4f);
                    int bottom = DensityUtil.dp2px(context, 4f);
                    // Places the mark with offsets of 4dp passed as right and bottom; the result
                    // is stored in savedBitmap so onDestroy can recycle it.
                    savedBitmap = BitmapUtils.overlayBitmap(false, shotBitmap, mark, right, bottom);
                    if (savedBitmap != null) {
                        // path is written on the background thread; an empty result means the save
                        // failed, and onImageSaved runs only on success.
                        path = MediaSaver.saveBitmap(getContext(), savedBitmap);
                        if (TextUtils.isEmpty(path)) {
                            Log.e("mtest", "save fail");
                        } else {
                            Log.e("mtest", "save over");
                            onImageSaved();
                        }
                    }
                }

                // Downscales to a quarter of the display size on each side (for example 841×1496
                // becomes 210×374), so the blur works on about 1/16 of the pixels.
                Bitmap thumbnail = BitmapUtils.scaleBitmap(shotBitmap, imageWidth / 4, imageHeight / 4,
                        false);
                TaskScheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null) {
                            return;
                        }
                        Bitmap bitmap = thumbnail;

                        // Falls back to the full screenshot when the thumbnail could not be
                        // created.
                        if (bitmap == null) {
                            bitmap = shotBitmap;
                        }

                        // Blurs with radius 50; a null or recycled result leaves the background
                        // unchanged and skips the fade.
                        blurredBitmap = BitmapBlur.stackBlur(bitmap, 50);

                        if (blurredBitmap == null || blurredBitmap.isRecycled()) {
                            return;
                        }

                        rootLayout.setBackground(new BitmapDrawable(context.getResources(), blurredBitmap));
                        startFadeOut();
                    }
                });
                }
            });
        }
    }
    private Bitmap blurredBitmap;

    /**
     * Fades the shade view from alpha 1 to 0 over 1000 ms at a constant rate, revealing the
     * blurred background that was just set.
     */
    private void startFadeOut() {
        shadeView.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);

        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener((ValueAnimator animation) -> updateShadeAlpha(animation));
        valueAnimator.start();
    }

    private void updateShadeAlpha(ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        shadeView.setAlpha(val);
        // The final frame reaches 0, which hides the shade entirely.
        if (val <= 0) {
            shadeView.setVisibility(View.GONE);
        }
    }

    private void onImageSaved() {

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("mtest", " ScreenShotFragment  onStop: ");
        // Records when the fragment stopped, so onResume can measure how long it was away.
        stopTime = System.currentTimeMillis();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean shareFlag = false;
    private boolean shareReturned = false;
    /**
     * -1 means no stop has been recorded since the last resume.
     */
    private long stopTime = -1;
    private long shareTime = -1;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("mtest", " ScreenShotFragment  onResume  stopTime: " + stopTime + "  shareForResultTime: " + shareTime);
        // Close once the user comes back from sharing
        if (shareReturned && stopTime != -1 && System.currentTimeMillis() - stopTime > 500) {
            dismiss();
        }
        // Reset on every resume so that a later resume without a new stop cannot reuse an old
        // timestamp. For example, stopped at t and resumed at t+2000 after the share result
        // dismisses, while a resume at t+300 does not.
        stopTime = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("mtest", " onActivityResult  requestCode: " + requestCode);
        // Request code 111 marks the result that onResume checks before dismissing.
        if (requestCode == 111) {
            shareReturned = true;
            shareTime = System.currentTimeMillis();
        }
    }
}
