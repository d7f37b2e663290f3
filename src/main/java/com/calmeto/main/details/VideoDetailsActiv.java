/*
 * Plays video in a PlayerView backed by one SimpleExoPlayer, and the static launchers describe
 * what to play purely through intent extras. In onCreate, a player already holding media is
 * resumed as is; otherwise a direct address, then PlayParams, then a lookup by video id is tried,
 * in that order. The static fields of FloatingWindowHelper carry a player and its PlayParams
 * between this screen and the floating window: startOnline fills them before the activity starts,
 * and onCreate reads and then clears them. Whoever holds the player reference owns it, so handing
 * it to the floating window nulls it here and keeps onDestroy from releasing it.
 */
package com.calmeto.main.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.calmeto.main.details.floating.FloatingPermission;
import com.calmeto.main.details.floating.FloatingWindowHelper;
import com.calmeto.main.start.MusicFloatActivity;
import com.calmeto.main.util2.AppUtil;
import com.common.unit.GuardedHandler;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.exo.PlayerHost;
import com.syrenor.videoplayer.exo.PlayerView;

import java.util.ArrayList;
import java.util.List;

import free.speedvpn.video.downloader.R;

/**
 * The full-screen video screen: plays a local file, an online stream address or a video looked up
 * by its id in the PlayerView, and opens the screenshot and cut pages from the player's buttons and
 * the floating window from its floating button. The floating window hands its player back here
 * through FloatingWindowHelper.startRelateViewDetails.
 */
public class VideoDetailsActiv extends MusicFloatActivity implements PlayerHost, PlayListener {

    /** Where the screen was opened from, for the analytics of the floating window. */
    public static String from = "";

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private View overlayContainer;
    private AnalysisThread analysisThread;
    /**
     * Given to the AnalysisThread that looks up a video by its id.
     */
    private final GuardedHandler workHandler = new GuardedHandler();

    /**
     * Decides whether a handed-over player may be adopted, forces play-when-ready, and picks the
     * inline or online controls.
     */
    private boolean localVideoPlay;
    private boolean autoPlay;
    /**
     * Chooses the full-screen orientation and is passed on to the floating window.
     */
    private boolean hopeLandscape;
    private String videoUrl;
    private String audioUrl;
    private String subtitleUrl;
    private String curVideoId;
    private String curCoverUrl;
    private String nextVideoId;
    private String nextCoverUrl;
    /**
     * Taken from FloatingWindowHelper.relateParams in onCreate or replaced by prepare, and handed
     * on to the floating window.
     */
    private PlayParams playParams;

    /** A downloaded file, played from the download folder. */
    public static void start(Context context, DownloadItemData item, boolean landscape) {
        startLocal(context, item, landscape);
    }

    public static void startWithFile(Context context, DownloadItemData item, boolean landscape) {
        startLocal(context, item, landscape);
    }

    public static void open(Activity activity, DownloadItemData item, boolean landscape) {
        startLocal(activity, item, landscape);
    }

    /**
     * A null item is ignored. The audio extra is empty, so preparePlay plays the file alone.
     * Because LocalVideoPlayMark is set, playback starts whatever autoPlay says.
     */
    public static void startLocal(Context context, DownloadItemData item, boolean landscape) {
        if (item == null) {
            return;
        }
        Intent intent = new Intent(context, VideoDetailsActiv.class);
        intent.putExtra("uri_video", item.getFileAbsName());
        intent.putExtra("uri_audio", "");
        intent.putExtra("LocalVideoPlayMark", true);
        intent.putExtra("autoPlay_mark", true);
        intent.putExtra("curCoverUrl", item.getCover());
        intent.putExtra("HopeLandscapeMark", landscape);
        launchIntent(context, intent);
    }

    /** An online video known by its id; the stream address is looked up before playing. */
    public static void startWithVideoId(Context context, PlayParams params, String videoId, String videoUrl,
                                        String coverUrl, String from) {
        startOnline(context, params, null, videoId, videoUrl, coverUrl, from);
    }

    public static void open(Activity activity, PlayParams params, String videoId, String videoUrl,
                            String coverUrl, String from) {
        startOnline(activity, params, null, videoId, videoUrl, coverUrl, from);
    }

    public static void launch(Context context, PlayParams params, String videoId, String videoUrl,
                              String coverUrl, String from) {
        startOnline(context, params, null, videoId, videoUrl, coverUrl, from);
    }

    /**
     * The static handover fields are set before startActivity because onCreate reads them. Every
     * public online launcher shown passes a null player. Online videos always ask for landscape,
     * and a null from becomes "".
     */
    public static void startOnline(Context context, PlayParams params, SimpleExoPlayer handedPlayer,
                                   String videoId, String videoUrl, String coverUrl, String from) {
        VideoDetailsActiv.from = from == null ? "" : from;
        FloatingWindowHelper.relateParams = params;
        FloatingWindowHelper.relateSource = handedPlayer;
        Intent intent = new Intent(context, VideoDetailsActiv.class);
        intent.putExtra("uri_video", videoUrl);
        intent.putExtra("curVideoId", videoId);
        intent.putExtra("curCoverUrl", coverUrl);
        intent.putExtra("autoPlay_mark", true);
        intent.putExtra("LocalVideoPlayMark", false);
        intent.putExtra("HopeLandscapeMark", true);
        launchIntent(context, intent);
    }

    /**
     * Starting an activity from a non-activity context, such as a service or the application,
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private static void launchIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        playerView = findViewById(R.id.video_details_player);
        overlayContainer = findViewById(R.id.video_details_overlay);

        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("uri_video");
        audioUrl = intent.getStringExtra("uri_audio");
        subtitleUrl = intent.getStringExtra("uri_subtitle");
        // -1 means no seek: preparePlay only seeks for values above zero.
        long seekToTime = intent.getLongExtra("seekToTime", -1);
        autoPlay = intent.getBooleanExtra("autoPlay_mark", false);
        localVideoPlay = intent.getBooleanExtra("LocalVideoPlayMark", false);
        hopeLandscape = intent.getBooleanExtra("HopeLandscapeMark", false);
        curVideoId = intent.getStringExtra("curVideoId");
        curCoverUrl = intent.getStringExtra("curCoverUrl");
        nextVideoId = intent.getStringExtra("nextVideoId");
        nextCoverUrl = intent.getStringExtra("nextCoverUrl");

        // A player handed over by the floating window keeps playing where it was.
        boolean fromFloating = intent.getBooleanExtra("floatingMark", false)
                && intent.getLongExtra("time_mark", -1) == FloatingWindowHelper.relateStartTime;
        // A handed player is adopted when the floating window sent this intent with a matching
        // time mark, or for any online video. A local file opened directly, with no floatingMark,
        // always builds a new player even if relateSource is set.
        if (FloatingWindowHelper.relateSource != null && (fromFloating || !localVideoPlay)) {
            player = FloatingWindowHelper.relateSource;
        }
        // Cleared in every case, so a later launch never picks up a stale player, and the adopted
        // one belongs to this activity until onDestroy releases it.
        FloatingWindowHelper.relateSource = null;
        playParams = FloatingWindowHelper.relateParams;
        FloatingWindowHelper.relateParams = null;
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
        }

        playerView.setPlayer(player);
        playerView.setOnPhotoCallbackListener(this::showScreenShot);
        playerView.setOnVideoCutCallbackListener(this::showVideoCut);
        playerView.setOnFsClickListener(v -> setFullScreen(true));
        playerView.setOnBackClickListener(v -> onBackPressed());
        playerView.setOnOrientationClickListener(v -> setRequestedOrientation(
                getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));

        // If none of the four cases applies, the player stays empty and nothing plays.
        if (player.getMediaItemCount() > 0) {
            player.setPlayWhenReady(true);
        } else if (!TextUtils.isEmpty(videoUrl)) {
            preparePlay(videoUrl, audioUrl, subtitleUrl, seekToTime);
        } else if (playParams != null && !TextUtils.isEmpty(playParams.url)) {
            prepare(playParams, true);
        } else if (!TextUtils.isEmpty(curVideoId)) {
            // The thread gets the handler and the address built from the id. onDestroy interrupts
            // it.
            analysisThread = new AnalysisThread(this, workHandler, AppUtil.getYoutubeUrl(curVideoId));
            analysisThread.start();
        }
    }

    /** Plays the video address, with a separate audio track and a TTML subtitle when given. */
    private void preparePlay(String urlVideo, String urlAudio, String urlSubtitle, long seekToTime) {
        // Stored so that the cut page and the floating window receive the addresses actually
        // playing.
        videoUrl = urlVideo;
        audioUrl = urlAudio;
        subtitleUrl = urlSubtitle;
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "free.speedvpn.video.downloader"));
        Uri videoUri = toUri(urlVideo);
        MediaSource mediaSource;
        // A stream (.m3u8) is live: the player hides seeking, speed, cut and the floating button.
        playerView.setLiveStreaming(urlVideo.toLowerCase().endsWith(".m3u8"));
        if (urlVideo.toLowerCase().endsWith(".m3u8")) {
            // On the stream path, any audio or subtitle address is ignored.
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else {
            // Lets files without a seek index still be seeked, by assuming a constant bitrate.
            DefaultExtractorsFactory extractorsFactory =
                    new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
            List<MediaSource> sources = new ArrayList<>();
            sources.add(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(videoUri));
            if (!TextUtils.isEmpty(urlAudio)) {
                sources.add(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(toUri(urlAudio)));
            }
            if (!TextUtils.isEmpty(urlSubtitle)) {
                Format textFormat = Format.createTextSampleFormat(null, "application/ttml+xml", 1, null);
                // The number is Long.MIN_VALUE + 1, ExoPlayer's value for an unknown time, so the
                // subtitle's duration is left unset.
                sources.add(new SingleSampleMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(urlSubtitle), textFormat, -9223372036854775807L));
            }
            // A lone video source plays directly. Video plus audio, or plus a subtitle, gives two
            // or three sources that are merged so their tracks play together.
            mediaSource = sources.size() == 1 ? sources.get(0)
                    : new MergingMediaSource(sources.toArray(new MediaSource[0]));
        }
        player.prepare(mediaSource);
        // Applied after prepare. Zero and -1 both start from the beginning.
        if (seekToTime > 0) {
            player.seekTo(seekToTime);
        }
        // A local file always starts playing, while an online one follows autoPlay as set by the
        // intent or by prepare.
        player.setPlayWhenReady(autoPlay || localVideoPlay);
        playerView.setKeepScreenOn(true);
    }

    /**
     * Full screen turns the screen to the video's orientation (landscape unless the caller found a
     * portrait video), hides the status bar and switches the player to its full-screen controls
     * (speed, lock, gestures); leaving it goes back to the portrait screen and the inline controls.
     */
    private void setFullScreen(boolean full) {
        // For example, full = true with hopeLandscape = false gives sensor portrait, and full =
        // false always gives fixed portrait.
        setRequestedOrientation(!full ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : hopeLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        if (full) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The second argument is true for online videos.
        playerView.setPlaybackUi(full, !localVideoPlay);
    }

    /** Back leaves full screen first, then the screen. */
    @Override
    public void onBackPressed() {
        // The controller view holds the full-screen state, so back first undoes
        // setFullScreen(true).
        if (playerView.getControllerView().isFullScreen()) {
            setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /** A file path becomes a file uri; anything with a scheme is parsed as it is. */
    private static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        return uri.getScheme() == null ? Uri.fromFile(new java.io.File(path)) : uri;
    }

    private void showScreenShot(String shareContent, Bitmap bitmap) {
        // The bitmap goes through a static field; newInstance only takes the share text.
        ScreenShotFragment.shotBitmap = bitmap;
        ScreenShotFragment fragment = ScreenShotFragment.newInstance(shareContent);
        fragment.show(getSupportFragmentManager(), "ScreenShotFragment", R.id.video_details_overlay,
                overlayContainer, null);
    }

    private void showVideoCut(String shareContent, Bitmap bitmap) {
        VideoCutFragment.sourceBitmap = bitmap;
        // Duration, position and format are read from the live player at the moment of the click.
        long duration = player.getDuration();
        Format format = player.getVideoFormat();
        // Width and height are -1 when the player has no video format yet.
        VideoCutFragment fragment = VideoCutFragment.newInstance(shareContent, videoUrl, audioUrl,
                player.getCurrentPosition(), duration,
                format != null ? format.width : -1, format != null ? format.height : -1,
                playerView.isHdrEnabled());
        // Paused after the position is read, so playback doesn't move on behind the cut page.
        player.setPlayWhenReady(false);
        fragment.show(getSupportFragmentManager(), "VideoCutFragment", R.id.video_details_overlay,
                overlayContainer, null);
    }

    @Override
    public void prepare(PlayParams params, boolean autoPlay) {
        // Params are kept even without a url, and in that case nothing is prepared.
        playParams = params;
        if (params != null && !TextUtils.isEmpty(params.url)) {
            this.autoPlay = autoPlay;
            // No separate audio or subtitle, and -1 means no seek.
            preparePlay(params.url, null, null, -1);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException source, int type, String message) {
        // The message and type aren't shown; the same load-failure text appears for every error.
        playerView.hideBufferingView();
        playerView.setPlayErrorText(getString(R.string.load_fail));
        playerView.setPlayErrorVisible(true);
    }

    @Override
    public void onError(Exception e) {
        // Routed through the player-error display with no ExoPlaybackException.
        onPlayerError(null, 0, e != null ? e.getMessage() : null);
    }

    @Override
    public SeekBar getSeekBar() {
        return null;
    }

    @Override
    public void runWithPermission(Context context, Runnable onSuccess, String targetStr) {
        // Runs the action at once, with no permission check.
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /** Moves playback into the floating window, handing over the running player. */
    @Override
    public void onClickToFloatingW(View v) {
        // Without the overlay permission, the user is sent to the system screen and this screen
        // stays open.
        if (!FloatingPermission.hasPermission(this)) {
            FloatingPermission.requestPermission(this);
            return;
        }
        // Nulling the field before finish means onPause and onDestroy here leave the handed player
        // alone, so the floating window keeps it playing.
        SimpleExoPlayer handed = player;
        player = null;
        playerView.setPlayer(null);
        // A progress update the controls still have queued would read the detached player.
        playerView.stopProgressUpdate();
        // The position is read from the handed player so the floating window continues from the
        // same point.
        FloatingWindowHelper.playOnPopupPlayer(this, videoUrl, audioUrl, subtitleUrl,
                handed.getCurrentPosition(), true, localVideoPlay, curVideoId, curCoverUrl,
                nextVideoId, nextCoverUrl, null, null, hopeLandscape, playParams, handed, null);
        finish();
    }

    @Override
    public boolean isLocalFile() {
        return localVideoPlay;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null after a handoff to the floating window.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a lookup still running for a screen that is gone.
        if (analysisThread != null) {
            analysisThread.interrupt();
        }
        if (playerView != null) {
            playerView.stop();
        }
        // Only a player this activity still owns is released.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
