/*
 * Plays one fixed stream URL in a full-screen activity. onCreate builds an ExoPlayer and a
 * PlayerView and places them in a padded FrameLayout. playUrl then picks an HLS or progressive
 * media source by the URL's suffix and starts playback. onDestroy releases the player.
 */
package com.calmeto.main.play;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.AppHelper;
import com.calmeto.main.start.MusicFloatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.PlaybackParameters;

public class PlayActivity extends MusicFloatActivity {

    /**
     * The only address ever played: onCreate passes this field to playUrl.
     */
    String url= "http://gslb.miaopai.com/stream/oxX3t3Vm5XPHKUeTS-zbXA__.mp4";
    PlayerView playerView;
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // The 300 dp bottom padding keeps the player in the upper part of the screen.
        frameLayout.setPadding(0,0,0, AppHelper.dp2px(this, 300));

        // These null checks mean a player and a view are built at most once per activity instance.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            // repeat all
            player.setRepeatMode(2);
        }

        if (playerView == null) {
            playerView = new PlayerView(this);
            playerView.setPlayer(player);
        }
        frameLayout.addView(playerView);
        playUrl(url);
    }

    private void playUrl(String url) {
        if (url == null) {
            return;
        }


        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this,
                Util.getUserAgent(this,"exoPlayerSample"));
        // Constant-bitrate seeking lets progressive files that have no seek index still be seeked,
        // by estimating byte offsets from the bitrate.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        Uri uri = Uri.parse(url);
        BaseMediaSource videoSource;
        // The choice depends only on the string ending. For example, ".../index.m3u8" goes to HLS
        // and the .mp4 address above goes to progressive. A URL with a query string after ".m3u8"
        // would also go to progressive.
        if (url.endsWith(".m3u8")) {
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            videoSource = factory.createMediaSource(uri);
        } else {
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
            videoSource = factory.createMediaSource(uri);
        }
        player.prepare(videoSource);
        // Playback runs at normal 1x speed, and it starts as soon as the source is ready.
        player.setPlaybackParameters(new PlaybackParameters(1f));
        player.setPlayWhenReady(true);
        playerView.setKeepScreenOn(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's decoders and network resources. The fields are then set to
        // null.
        if (player != null) {
            player.release();
            player = null;
            playerView = null;
        }
    }
}
