/*
 * Base activity that wraps every screen's content together with a hidden splash frame, applies a
 * white status bar, a refreshed locale and slide transitions, and shows a mini music player bar
 * while audio is loaded. Playback state arrives as PlaybackEvent objects on the event bus,
 * registered in onStart and unregistered in onDestroy; onEvent decides whether the bar is shown or
 * hidden, and the bar is inflated once, then refreshed with title, cover and play/pause icon on
 * each event. The last shown event is kept so onStop can build a media notification, which
 * onResume normally cancels again. animStatus lets each slide animation start only from the
 * matching state, and BottomNavActivity gets its own handling: the bar sits 56dp higher, is not
 * attached here, and destroying that screen stops the service.
 */
package com.calmeto.main.start;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import kotlin.Unit;

import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.service.MusicPlayerService;
import com.syrenor.spn.music.service.PlaybackEvent;
import com.bumptech.glide.Glide;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.Logger;
import com.common.unit.ui.StatusBarUtil;
import com.calmeto.main.splash.SplashActivity;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.musicplayer.MusicNotificationHelper;
import com.calmeto.main.musicplayer.MusicPlayerActivity;
import com.calmeto.main.util2.LocaleUtil;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zaltemex.common.a.BaseApplication;

public class MusicFloatActivity extends SplashActivity {
    /**
     * Traced from the code: -1 lets a show start, 0 marks the bar as shown and lets a hide start,
     * 1 means a hide is running, during which new show requests do nothing until the hide ends.
     */
    private int animStatus = -1;//-1: null ;0: show ;1:hide
    private View mFloatMusicPlayerView;
    private ImageView mIvPlayState;
    /**
     * Last event that put the bar on screen; cleared whenever the bar is dismissed, so onStop
     * builds a notification only after an event with a track.
     */
    private PlaybackEvent notifyMusicModel;
    /**
     * One-shot flag: when true, the next startActivity keeps the system transition and resets it
     * to false.
     */
    public boolean overridePending_thisNoMark = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.badlogic.utils.ApplicationHolder.traceOnCreate();
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.WHITE, false);
        Logger.d("mtest", "BaseActivity setLanguage");
        LocaleUtil.refreshLanguage(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            FrameLayout localFrameLayout = new FrameLayout(this);
            setContentView(LayoutInflater.from(this).inflate(layoutResID, localFrameLayout, true));
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContentView(View view) {

        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Stacks the screen's view beneath a full-size, initially GONE splash frame handed to the
        // base class, so the splash can later be shown over the content; without params the
        // container fills the window.
        FrameLayout container = new FrameLayout(this);
        FrameLayout splashLayout = new FrameLayout(this);
        splashLayout.setId(R.id.extra_splash_layout);
        splashLayout.setVisibility(View.GONE);
        setSplashLayoutContainer(splashLayout);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(getSplashLayoutContainer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(container, params == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) : params);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition override has to follow the launch call; with the flag set it is skipped
        // for this one launch.
        if (overridePending_thisNoMark) {
            overridePending_thisNoMark = false;
            return;
        }
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Always uses the open animation; the one-shot flag is not consulted here.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs the close animation with finish, mirroring the open animation used on launch.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarColor(@ColorInt int color, boolean z) {
        StatusBarUtil.setStatusBarColor(this, color, z);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the foreground the notification is removed, except in debug mode or while a
        // notification start is still pending.
        if (!BaseApplication.debugMode && !MusicNotificationHelper.getInstance().isStartPending()) {
            MusicNotificationHelper.getInstance().cancelNotification();
        }
        // Screens that may show the bar ask the service for its state; the video details and music
        // player screens pause playback instead.
        if (isNeedShowFloatMusicView()) {
            MusicPlayerService.requestState(this);
        } else {
            MusicPlayerService.requestPause(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts until onDestroy, so a stopped activity still receives events and
        // keeps its bar and notifyMusicModel current.
        BusRegistrar.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground turns the last event into a notification, only outside debug
        // mode, when notifications can be shown, a model exists and no start is pending.
        if (!BaseApplication.debugMode && MusicNotificationHelper.getInstance().canShowNotifications() && notifyMusicModel != null && !MusicNotificationHelper.getInstance().isStartPending()) {
            MusicNotificationHelper.getInstance().buildNotification(this, notifyMusicModel.getBean().getCover(), notifyMusicModel.getBean().getTitle(), "", notifyMusicModel.getStatus());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusRegistrar.unregister(this);
        // Only the BottomNavActivity screen stops playback and removes the notification on
        // destroy; other screens leave the service running.
        if (this instanceof com.calmeto.main.start.BottomNavActivity) {
            MusicPlayerService.requestStop(this);
            MusicNotificationHelper.getInstance().cancelNotification();
        }
    }

    private boolean isNeedShowFloatMusicView() {
        return !(this instanceof VideoDetailsActiv) && !(this instanceof MusicPlayerActivity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackEvent playbackEvent) {

        // A null, NOT_INIT or STOP event hides the bar and forgets the model.
        if (playbackEvent == null || playbackEvent.getStatus() == PlaybackEvent.PlaybackStatus.NOT_INIT || playbackEvent.getStatus() == PlaybackEvent.PlaybackStatus.STOP) {
            notifyMusicModel = null;
            dismissFloatMusicView();
            return;
        }

        // On a screen without the bar, or for an event with no track, anything not already paused
        // is paused, so audio does not keep playing behind the video details or player screen.
        if (!isNeedShowFloatMusicView() || playbackEvent.getBean() == null) {
            notifyMusicModel = null;
            dismissFloatMusicView();
            if (playbackEvent.getStatus() != PlaybackEvent.PlaybackStatus.PAUSED) {
                MusicPlayerService.requestPause(this);
            }
            return;
        }
        notifyMusicModel = playbackEvent;
        showFloatMusicView(playbackEvent);
    }

    private void showFloatMusicView(PlaybackEvent playbackEvent) {

        // android.R.id.content is the frame holding the container built in setContentView, so the
        // bar is layered over the screen content.
        FrameLayout decorView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        View view = getFloatMusicPlayerView(playbackEvent);

        // 64dp tall at the bottom edge; on BottomNavActivity it is lifted by 56dp.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(this, 64));
        layoutParams.gravity = Gravity.BOTTOM;

        boolean flag = this instanceof BottomNavActivity;
        if (flag) {
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 56);
        }
        view.setLayoutParams(layoutParams);
        // A freshly inflated or previously removed bar is attached to the content frame only on
        // screens other than BottomNavActivity, and starts GONE until the slide-in makes it
        // visible.
        if (view.getParent() == null) {
            if (!flag) {
                decorView.addView(view);
            }
            view.setVisibility(View.GONE);
        }

        // Slides in from 120dp below over 300ms only when animStatus is -1 and no notification
        // start is pending; later events while shown only refresh the content.
        if (!MusicNotificationHelper.getInstance().isStartPending() && animStatus == -1) {
            animStatus = 0;
            view.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", DensityUtil.dp2px(this, 120), 0);
            objectAnimator.setInterpolator(new AccelerateInterpolator());
            objectAnimator.setDuration(300);
            objectAnimator.start();
        }
    }

    private void dismissFloatMusicView() {
        // Nothing to hide before the bar has been inflated.
        if (mFloatMusicPlayerView == null) {
            return;
        }
        FrameLayout container = this.getWindow().getDecorView().findViewById(android.R.id.content);

        // Only a shown bar (0) is hidden; while a hide runs (1) or nothing is shown (-1) the call
        // does nothing.
        if (animStatus == 0) {
            animStatus = 1;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mFloatMusicPlayerView, "translationY", 0,
                    DensityUtil.dp2px(this, 120));
            objectAnimator.setInterpolator(new AccelerateInterpolator());
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Back to -1 so the next event can slide the bar in again; off
                    // BottomNavActivity the bar is also detached and reattached by the next show.
                    animStatus = -1;
                    if (!(MusicFloatActivity.this instanceof com.calmeto.main.start.BottomNavActivity)) {
                        container.removeView(mFloatMusicPlayerView);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.setDuration(300);
            objectAnimator.start();
        }
    }

    private View getFloatMusicPlayerView(PlaybackEvent playbackEvent) {
        AudioBean audioBean = playbackEvent.getBean();
        // Inflated once per activity and cached, so the click subscriptions below are created once
        // and do not pile up across events; throttleFirst drops repeat taps within 500ms.
        if (mFloatMusicPlayerView == null || mIvPlayState == null) {
            ViewGroup viewGroup = null;
            // No parent, so the bar's layout params come from showFloatMusicView.
            mFloatMusicPlayerView = LayoutInflater.from(this).inflate(R.layout.item_float_music_player, viewGroup);
            ImageView ivClose = mFloatMusicPlayerView.findViewById(R.id.iv_close);
            com.jakewharton.rxbinding3.view.RxView.clicks(ivClose).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(new io.reactivex.functions.Consumer<Unit>() {
                        @Override
                        public void accept(Unit unit) {
                            // Close stops the service, slides the bar out and removes the
                            // notification.
                            MusicPlayerService.requestStop(MusicFloatActivity.this);
                            dismissFloatMusicView();
                            MusicNotificationHelper.getInstance().cancelNotification();
                        }
                    });
            mIvPlayState = mFloatMusicPlayerView.findViewById(R.id.iv_play_state);
            com.jakewharton.rxbinding3.view.RxView.clicks(mIvPlayState).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(new io.reactivex.functions.Consumer<Unit>() {
                        @Override
                        public void accept(Unit unit) {
                            // Play state button only toggles the service; the icon changes when
                            // the resulting event arrives.
                            MusicPlayerService.requestToggle((MusicFloatActivity.this));
                        }
                    });
            com.jakewharton.rxbinding3.view.RxView.clicks(mFloatMusicPlayerView).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(new io.reactivex.functions.Consumer<Unit>() {
                @Override
                public void accept(Unit unit) {
                    // Tapping the bar body asks the service for its media notification.
                    MusicPlayerService.requestMediaNotification(MusicFloatActivity.this);
                }
            });
        }
        TextView mTvMusicName = mFloatMusicPlayerView.findViewById(R.id.tv_music_name);
        // The title is rendered as HTML; a null title shows as empty text.
        mTvMusicName.setText(Html.fromHtml(audioBean.getTitle() != null ? audioBean.getTitle() : ""));
        ImageView thumb = mFloatMusicPlayerView.findViewById(R.id.iv_thumb);

        mIvPlayState.setImageResource(playbackEvent.getStatus() == PlaybackEvent.PlaybackStatus.PLAYING
                ? R.drawable.svg_icon_pause : R.drawable.svg_icon_play_arrow);

        // The notification gets 1 for PLAYING and 2 for PAUSED; other statuses leave its play
        // state unchanged, and nothing is sent while a start is pending.
        if (!MusicNotificationHelper.getInstance().isStartPending()) {
            if (playbackEvent.getStatus() == PlaybackEvent.PlaybackStatus.PLAYING) {
                MusicNotificationHelper.getInstance().updatePlayState(1,
                        audioBean.getCover());
            } else if (playbackEvent.getStatus() == PlaybackEvent.PlaybackStatus.PAUSED) {
                MusicNotificationHelper.getInstance().updatePlayState(2,
                        audioBean.getCover());
            }
        }
        MusicNotificationHelper.getInstance().updateTitle(audioBean);
        // The default icon serves as both placeholder and error image, so a missing or failing
        // cover still shows an image.
        Glide.with(this).load(audioBean.getCover())
                .placeholder(R.drawable.icon_float_music_default)
                .error(R.drawable.icon_float_music_default)
                .into(thumb);
        return mFloatMusicPlayerView;
    }

}
