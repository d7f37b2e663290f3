package com.calmeto.main.home.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.exo.NoPlayerHelperPlayerView;
import com.base.event.PlaybackEvent;
import com.common.unit.AnalyticsReporter;
import com.common.unit.ui.BusRegistrar;
import com.google.android.exoplayer3.aa;
import com.google.android.exoplayer3.ah;
import com.google.android.exoplayer3.h.n;
import com.google.android.exoplayer3.h.p;
import com.google.android.exoplayer3.i.af;
import com.google.android.exoplayer3.source.m;
import com.google.android.exoplayer3.source.v;
import com.google.android.exoplayer3.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer3.video.k;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

/**
 * Home list row that plays a video inline and switches between the cover image and the player
 * view.
 */
public abstract class VideoViewHolder extends RecyclerView.ViewHolder {
    private String videoTag;
    public NoPlayerHelperPlayerView playerView;
    public ImageView coverImage;
    public ah player;
    public ImageView playIcon;
    public ImageView volumeIcon;
    private boolean isPaused;
    public LottieAnimationView downloadGuideAnimation;

    /**
     * Stored switch for auto-play sound. The default true means playback starts muted until the
     * user turns it off.
     */
    private boolean isAutoPlayMuted() {
        return Prefs.getBoolean("mmkv_key_switch_video_auto_play_volume_mute", true);
    }

    public void setVideoTag(String videoTag) {
        this.videoTag = videoTag;
    }

    /**
     * The player is built once per holder and reused. Each call builds a new media source from
     * url. page is used only in the analytics event.
     */
    public void playVideo(final String url, final int page) {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
        if (player == null) {
            n bandwidthMeter = new n.a_2(itemView.getContext()).aFi();
            com.google.android.exoplayer3.trackselection.a_2.c_2 trackSelectionFactory =
                    new com.google.android.exoplayer3.trackselection.a_2.c_2();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(itemView.getContext(), trackSelectionFactory);
            player = new ah.a_2(itemView.getContext()).a(bandwidthMeter).a(trackSelector).awN();
        }
        p dataSourceFactory = new p(itemView.getContext(),
                af.T(itemView.getContext(), "exoplayerdemo"));
        Uri uri = Uri.parse(url);
        m mediaSource = new m(new v.a_2(dataSourceFactory).w(uri));
        // Volume, source and listeners are set only when the player is not already playing, so a
        // call during playback keeps the current source.
        if (!player.isPlaying()) {
            player.setVolume(isAutoPlayMuted() ? 0.0f : 1.0f);
            playerView.setPlayer(player);
            player.a(mediaSource);
            player.a(new aa.b_2() {
                @Override
                public void e(boolean playWhenReady, int playbackState) {
                }
            });
            player.a(new k() {
                @Override
                public void Ta() {
                    // While the holder is paused, this callback sends no event and changes no UI.
                    if (!isPaused) {
                        AnalyticsReporter.logEventWithParam("dl_flow_auto_play", "page", String.valueOf(page));
                        onPlaybackEnded();
                    }
                }
            });
        }
        player.eB(!isPaused);
        showDownloadGuide(downloadGuideAnimation);
    }

    public void showDownloadGuide(LottieAnimationView animationView) {
        // Shown only when the download button flag is on, the guide flag is on (default on), and
        // the search guide key is false (default true).
        if (Prefs.getBoolean("mmkv_key_need_show_download_button", false)
                && Prefs.getBoolean("mmkv_key_download_guide", true)
                && !Prefs.getBoolean("main_search_guide_key", true)) {
            if (animationView != null) {
                // Avoids restarting an animation that is already running.
                if (!animationView.isAnimating()) {
                    animationView.setAnimation("download_foryou_face.json");
                    animationView.zb();
                }
            }
            animationView.setVisibility(View.VISIBLE);
        }
    }

    public void hideDownloadGuide(LottieAnimationView animationView) {
        if (animationView != null) {
            if (animationView.isAnimating()) {
                animationView.ze();
            }
        }
        animationView.setVisibility(View.GONE);
    }

    public void onPlaybackEnded() {
        // Posted through playIcon so the UI change runs on the main thread 100 ms later. The bus
        // event is sent only when sound is on.
        playIcon.postDelayed(this::showPlayingUi, 100);
        if (!isAutoPlayMuted()) {
            BusRegistrar.post(new PlaybackEvent(1));
        }
    }

    /**
     * Assumes volumeIcon, playIcon and coverImage are set whenever playerView is non-null.
     */
    private void showPlayingUi() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
            volumeIcon.setImageResource(isAutoPlayMuted() ? R.drawable.ic_icon_volume_mute : R.drawable.ic_icon_volume);
            volumeIcon.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.INVISIBLE);
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Goes back to the cover state and hides the guide. The player call is guarded, so this also
     * works before any player exists.
     */
    public void showPausedUi() {
        if (player != null && playerView != null) {
            player.eB(false);
        }
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
        }
        hideDownloadGuide(downloadGuideAnimation);
    }

    protected VideoViewHolder() {
        super(null);
    }

}
