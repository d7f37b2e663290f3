/*
 * Runs inline autoplay of a video inside a list row, switching the row between a cover with a play
 * icon and a live player. Subclasses assign the public views. playVideo builds one ExoPlayer per
 * holder on first use and prepares the URL. On the first rendered frame it logs analytics and
 * calls onPlaybackEnded, which swaps to the player UI after a short delay. showPausedUi reverses
 * this and sets a paused flag that playVideo and the first-frame callback both read, so a pause
 * before the first frame keeps the cover showing. Mute state and download-guide visibility come
 * from Prefs.
 */
package com.calmeto.main.home.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.exo.NoPlayerHelperPlayerView;
import com.player.event.PlayerEvent;
import com.common.unit.AnalyticsReporter;
import com.common.unit.ui.BusRegistrar;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

public abstract class VideoViewHolder extends RecyclerView.ViewHolder {
    private String videoTag;
    public NoPlayerHelperPlayerView playerView;
    public ImageView coverImage;
    public SimpleExoPlayer player;
    public ImageView playIcon;
    public ImageView volumeIcon;
    private boolean isPaused;
    public LottieAnimationView downloadGuideAnimation;
    /**
     * Both listeners are kept so the next prepare can detach them before attaching fresh ones.
     */
    private Player.EventListener stateListener;
    private VideoListener firstFrameListener;

    /**
     * Defaults to muted when the preference was never written; it sets both the starting volume
     * and the volume icon.
     */
    private boolean isAutoPlayMuted() {
        return Prefs.getBoolean("mmkv_key_switch_video_auto_play_volume_mute", true);
    }

    public void setVideoTag(String videoTag) {
        this.videoTag = videoTag;
    }

    public void playVideo(final String url, final int page) {
        isPaused = false;
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
        // The player is built once and reused on later calls; nothing in this class releases it.
        if (player == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(itemView.getContext()).build();
            AdaptiveTrackSelection.Factory trackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(itemView.getContext(), trackSelectionFactory);
            player = new SimpleExoPlayer.Builder(itemView.getContext()).setBandwidthMeter(bandwidthMeter).setTrackSelector(trackSelector).build();
        }
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(itemView.getContext(),
                Util.getUserAgent(itemView.getContext(), "exoplayerdemo"));
        Uri uri = Uri.parse(url);
        // A new source is built on every call, but it is prepared only when the player is not
        // already playing.
        ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri));
        if (!player.isPlaying()) {
            player.setVolume(isAutoPlayMuted() ? 0.0f : 1.0f);
            playerView.setPlayer(player);
            player.prepare(mediaSource);
            // Removing the previous pair first stops a reused holder from stacking callbacks, each
            // of which would log and swap the UI again on the first frame.
            if (stateListener != null) {
                player.removeListener(stateListener);
                player.removeVideoListener(firstFrameListener);
            }
            stateListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }
            };
            player.addListener(stateListener);
            firstFrameListener = new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {
                    // A pause after prepare but before the first frame skips both the analytics
                    // event and the UI swap.
                    if (!isPaused) {
                        AnalyticsReporter.logEventWithParam("dl_flow_auto_play", "page", String.valueOf(page));
                        onPlaybackEnded();
                    }
                }
            };
            player.addVideoListener(firstFrameListener);
        }
        // isPaused was cleared at the top, so this starts playback unless showPausedUi ran in
        // between.
        player.setPlayWhenReady(!isPaused);
        showDownloadGuide(downloadGuideAnimation);
    }

    /**
     * All three flags must agree: the button pref on, the guide pref not turned off, and
     * main_search_guide_key explicitly false, which it is not by default. A running animation is
     * left alone, so repeated calls don't restart it.
     */
    public void showDownloadGuide(LottieAnimationView animationView) {
        if (Prefs.getBoolean("mmkv_key_need_show_download_button", false)
                && Prefs.getBoolean("mmkv_key_download_guide", true)
                && !Prefs.getBoolean("main_search_guide_key", true)) {
            if (animationView != null) {
                if (!animationView.isAnimating()) {
                    animationView.setAnimation("download_foryou_face.json");
                    animationView.playAnimation();
                }
                animationView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideDownloadGuide(LottieAnimationView animationView) {
        if (animationView != null) {
            if (animationView.isAnimating()) {
                animationView.cancelAnimation();
            }
            animationView.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name, this runs on the first rendered frame. The 100 ms post through playIcon
     * delays the cover-to-player swap. A PlayerEvent is posted only when autoplay sound is on.
     */
    public void onPlaybackEnded() {
        playIcon.postDelayed(this::showPlayingUi, 100);
        if (!isAutoPlayMuted()) {
            BusRegistrar.post(new PlayerEvent(1));
        }
    }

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
     * isPaused is set before stopping so a pending first-frame callback does nothing. The view
     * block assumes playIcon, volumeIcon and playerView are set whenever coverImage is.
     */
    public void showPausedUi() {
        isPaused = true;
        if (player != null && playerView != null) {
            player.setPlayWhenReady(false);
        }
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
        }
        hideDownloadGuide(downloadGuideAnimation);
    }

    protected VideoViewHolder(View itemView) {
        super(itemView);
    }

}
