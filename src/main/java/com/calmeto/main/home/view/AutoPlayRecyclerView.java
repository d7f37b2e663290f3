/*
 * Starts video playback for the list item whose play icon is most in view once scrolling stops,
 * and shows paused UI on other visible items. Each scroll-state change is posted to the main
 * handler; on idle it walks the visible positions, measures how much of each play icon lies inside
 * the list's visible rect, and plays the first that meets the threshold. If that item's play URL
 * is not yet known, a one-second retry is queued and tracked in pendingPlays so that new scrolling
 * can cancel it. Audio focus is requested when playback starts and abandoned on detach, and losing
 * focus switches the current holder to paused UI. The adapter must be a BaseHomeAdapter, the
 * layout manager a LinearLayoutManager and the holders VideoViewHolders; other types end in
 * swallowed exceptions.
 */
package com.calmeto.main.home.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.details.base.DownloadInfo;
import com.calmeto.main.home.adapter.BaseHomeAdapter;
import com.calmeto.main.home.adapter.VideoViewHolder;
import us.zaltemex.common.cache.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the first list item whose play icon is at least visibleThreshold percent visible once
 * scrolling stops. Visibility work, view and player calls all run on the main thread.
 */
public class AutoPlayRecyclerView extends RecyclerView {
    /**
     * Percentage (0 to 100) of the play icon's area that must lie inside the list's visible rect;
     * 50 means half the icon.
     */
    private float visibleThreshold = 50f;
    HandlerThread playThread;
    Handler mainHandler;
    Handler playHandler;
    /**
     * Retry runnables posted to mainHandler, kept so they can be cancelled when scrolling starts
     * again.
     */
    List<Runnable> pendingPlays;
    /**
     * Volatile because it is read when scrolling stops and again on the main thread before
     * playback starts.
     */
    private volatile boolean playbackSuspended;
    /**
     * Holder last given playback; focus loss switches only this one to paused UI.
     */
    private VideoViewHolder currentHolder;
    /**
     * Reset to full gain before each playback start and overwritten by the focus listener on loss.
     */
    private int audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
    AudioManager audioManager;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Only the three loss kinds are acted on; gain events fall through.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.e("autoplay", "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT : AutoPlayRecyclerView");
                            onAudioFocusChanged(focusChange);
                            break;
                    }
                }
            };

    public AutoPlayRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach sets playThread to null, so a reattach rebuilds the thread and handlers; the
        // first attach after construction skips this.
        if (playThread == null) {
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseAudioFocus();
        if (playThread != null) {
            // Quitting ends the looper, dropping anything still queued on playHandler.
            playThread.quit();
            playThread = null;
        }
    }

    private void acquireAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // Asks for lasting gain on the music stream; the result is only logged, and playback has
        // already been started by then.
        int res = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.e("autoplay", "requestAudioFocus result : " + res);
    }

    private void releaseAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    private void init() {
        // The thread is started before getLooper, which waits until the thread's looper is ready.
        playThread = new HandlerThread("auto_play", 9);
        playThread.start();
        Looper looper = playThread.getLooper();
        mainHandler = new Handler(Looper.getMainLooper());
        playHandler = new Handler(looper);
        pendingPlays = new ArrayList<>();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        // A new listener is added on each call, and listeners from earlier calls stay registered.
        registerScrollListener();
    }

    private void registerScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
                // Scroll states are handled on the main thread, so pendingPlays is only touched
                // on the main thread.
                AutoPlayRecyclerView.this.mainHandler.post(() -> {
                    dispatchScrollState(state);
                });
            }

            private void dispatchScrollState(int state) {
                autoPlayVisible(state);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private boolean isAutoPlayEnabled() {
        // Auto play is on when the preference has never been set.
        boolean autoPlay = Prefs.getBoolean("mmkv_key_switch_video_auto_play", true);
        return autoPlay;
    }

    private void autoPlayVisible(int state) {
        try {
            // When auto play is off or suspended, this returns before pendingPlays is touched.
            if (!isAutoPlayEnabled() || playbackSuspended) {
                return;
            }
            // Dragging or settling cancels any queued retry and plays nothing.
            if (state != RecyclerView.SCROLL_STATE_IDLE) {
                if (pendingPlays.size() > 0) {
                    for (Runnable r : pendingPlays) {
                        mainHandler.removeCallbacks(r);
                    }
                    pendingPlays.clear();
                }
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            if (pendingPlays.size() > 0) {
                // This drops every callback queued on mainHandler, not just the retries, so older
                // scroll dispatches are discarded too.
                mainHandler.removeCallbacksAndMessages(null);
                pendingPlays.clear();
            }
            // These are adapter positions, so header rows are included.
            int start = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // A negative start means no item is visible.
            if (start < 0) {
                return;
            }
            Rect r2 = new Rect();
            getGlobalVisibleRect(r2);
            boolean played = false;
            for (int index = start; index <= last; index++) {
                ViewHolder vh = findViewHolderForAdapterPosition(index);
                try {
                    BaseHomeAdapter adapterInner = (BaseHomeAdapter) getAdapter();
                    if (adapterInner == null) {
                        return;
                    }
                    // Removes header rows from the index; with one header, index 3 maps to item 2.
                    int position = index - adapterInner.getHeaderCount();
                    DownloadInfo item = adapterInner.getItem(position);
                    if (index >= 0 && vh != null) {
                        VideoViewHolder videoVh = (VideoViewHolder) vh;
                        if (item != null) {
                            Rect r = new Rect();
                            int[] coordinates = new int[2];
                            videoVh.playIcon.getLocationOnScreen(coordinates);
                            r.left = coordinates[0];
                            r.top = coordinates[1];
                            r.right = r.left + videoVh.playIcon.getWidth();
                            r.bottom = r.top + videoVh.playIcon.getHeight();
                            // Overlap of icon and list on each axis, floored at 0. Example: icon
                            // rows 900 to 1000 against a list bottom of 950 give 50; a 100 px wide
                            // icon fully inside gives 100, so 5000 of 10000 px is 50 percent,
                            // which meets a threshold of 50. A zero-sized icon gives 0/0, NaN,
                            // which fails the check and shows paused UI.
                            float visibleMaxH = Math.max(0, Math.min(r.bottom, r2.bottom) - Math.max(r.top, r2.top));
                            float visibleMaxW = Math.max(0, Math.min(r.right, r2.right) - Math.max(r.left, r2.left));
                            float total = (r.bottom - r.top) * (r.right - r.left);
                            float visible = visibleMaxH * visibleMaxW;
                            float percent = visible / total * 100f;
                            // Only the first qualifying item plays; items before it under the
                            // threshold, and every later item, get paused UI.
                            if (!played && percent >= visibleThreshold) {
                                played = true;
                                // Returning here leaves the later visible items without a paused
                                // UI call in this pass.
                                if (item.playParams == null || TextUtils.isEmpty(item.playParams.url)) {
                                    //播放地址还没请求回来，过一秒再试试也许可以佑
                                    Runnable retry = () -> retryPlay(state);
                                    // The retry reruns the whole pass with the same state, and
                                    // repeats every second until a URL is present or scrolling
                                    // cancels it.
                                    mainHandler.postDelayed(retry, 1000);
                                    pendingPlays.add(retry);
                                    return;
                                }
                                audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
                                // Being posted, startPlayback runs later and checks
                                // playbackSuspended again at that point.
                                mainHandler.post(() -> {
                                    startPlayback(videoVh, item, position);
                                });
                                played = true;
                            } else {
                                mainHandler.post(videoVh::showPausedUi);
                            }
                        }
                    }
                } catch (Exception e2) {

                }
            }
        } catch (Exception e) {

        }
    }

    private void retryPlay(int state) {
        autoPlayVisible(state);
    }

    private void startPlayback(VideoViewHolder videoVh, DownloadInfo item, int position) {
        if (playbackSuspended) {
            return;
        }
        // The tag is set to the URL before playback starts.
        videoVh.setVideoTag(item.playParams.url);
        videoVh.playVideo(item.playParams.url, position);
        // Focus is requested after playback begins, and the holder is then recorded for focus
        // loss.
        acquireAudioFocus();
        currentHolder = videoVh;
    }

    /**
     * Stores the new focus state and changes only the UI; playback is not stopped here.
     */
    public void onAudioFocusChanged(int state) {
        this.audioFocusState = state;
        if (currentHolder != null) {
            currentHolder.showPausedUi();
        }
    }
}
