/*
 * Robolectric tests for the player views. They are hosted in HostActivity, a bare screen that
 * plays the PlayerHost part with no seek bar and immediate permission. The playback test writes a
 * one-second silent WAV with writeWav and its little-endian helpers. It prepares a SimpleExoPlayer
 * on that file, polls with waitForState until it is ready, and then works the player through the
 * view's buttons and speed setter. The helper view tests count the receivers registered for the
 * volume-change broadcast, and check that the subtitle button shows a list dialog once subtitles
 * are set.
 */
package com.syrenor.videoplayer.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.common.unit.StreamInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import free.speedvpn.video.downloader.R;

/** The player view plays a media file on ExoPlayer, pauses and plays from its controls, and sets the speed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerViewTest {

    /** A plain screen hosting the player view, as the video screen does. */
    public static class HostActivity extends FragmentActivity implements PlayerHost {
        @Override
        public SeekBar getSeekBar() {
            // The host has no seek bar of its own and returns null for it.
            return null;
        }

        @Override
        public void runWithPermission(Context context, Runnable onSuccess, String targetStr) {
            // Runs the success action at once, so code that needs a permission goes ahead without
            // any prompt.
            onSuccess.run();
        }

        @Override
        public void onClickToFloatingW(View v) {
        }

        @Override
        public boolean isLocalFile() {
            // Tells the views that the content is a local file.
            return true;
        }
    }

    @Test
    public void playsALocalFileAndFollowsItsControls() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // At 8000 Hz, writeWav makes 16000 data bytes, which is one second of 16-bit mono, so the
        // duration checked below is 1000 ms.
        File file = writeWav(new File(activity.getFilesDir(), "clip.wav"), 8000);
        PlayerView playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        playerView.setPlayer(player);
        // The file: URI is read through DefaultDataSourceFactory, which handles local files as
        // well as network URLs.
        player.prepare(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(activity, "test"))
                .createMediaSource(Uri.fromFile(file)));

        // Preparing runs on ExoPlayer's own thread, so the state is polled until READY or a
        // 30-second deadline.
        waitForState(player, Player.STATE_READY);
        assertEquals(1000, player.getDuration());

        // The view's play and pause buttons must drive the player's playWhenReady flag both ways.
        playerView.findViewById(R.id.exo_play).performClick();
        assertTrue(player.getPlayWhenReady());
        playerView.findViewById(R.id.exo_pause).performClick();
        assertFalse(player.getPlayWhenReady());

        playerView.setSpeed(1.5f);
        // A delta of 0 requires the speed to be passed on exactly.
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        // Releasing stops the player's playback thread before the next test.
        player.release();
    }

    @Test
    public void previousButtonWithNoPreviousVideoDoesNothing() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PlayerView playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        playerView.setPlayer(player);

        View previous = playerView.findViewById(R.id.exo_prev);
        // The previous button is shown even though the player has nothing before the current item.
        assertEquals(View.VISIBLE, previous.getVisibility());
        // The test passes only if this click returns without throwing.
        previous.performClick();
        player.release();
    }

    @Test
    public void helperPlayerViewDropsItsVolumeReceiversWhenRemovedAndTakesThemBackWhenAdded() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Other code may already have receivers registered, so the counts are taken against this
        // baseline.
        int before = volumeReceivers();
        NoPlayerHelperPlayerView playerView = new NoPlayerHelperPlayerView(activity, null);
        activity.setContentView(playerView);
        // One receiver for the player view's gestures, one for the controls' volume icon.
        assertEquals(before + 2, volumeReceivers());
        // Replacing the content detaches the view, which must unregister both receivers.
        activity.setContentView(new View(activity));
        assertEquals(before, volumeReceivers());

        // Attaching the same view again must register them again.
        activity.setContentView(playerView);
        assertEquals(before + 2, volumeReceivers());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream is muted and the system's volume-change broadcast is imitated, with the
        // stream type extra, so the receivers react as they would on the device.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        // The broadcast reaches the receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView volume = playerView.getControllerView().findViewById(R.id.full_screen_volume);
        // The shadow records which resource the drawable was made from, which shows the icon
        // switched to the mute image.
        assertEquals(R.drawable.web_video_mute, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helperPlayerViewOpensTheSubtitleListOnceSubtitlesAreSet() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Landscape is requested before the view is built, and the list that opens is expected to
        // be a LandscapeVideoListFragment dialog.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        NoPlayerHelperPlayerView playerView = new NoPlayerHelperPlayerView(activity, null);
        activity.setContentView(playerView);
        ArrayList<StreamInfo> subtitles = new ArrayList<>();
        subtitles.add(new StreamInfo("http://127.0.0.1/en.srt", "en", 0));
        playerView.setSubtitlesDataList(subtitles);

        playerView.findViewById(R.id.full_screen_subtitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // Exactly one fragment is expected: the subtitle list.
        assertEquals(1, shown.size());
        assertTrue(((LandscapeVideoListFragment) shown.get(0)).getDialog().isShowing());
    }

    private static int volumeReceivers() {
        // Counts the receivers the application registered for the volume-change action, by asking
        // the shadow application.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")).size();
    }

    private static void waitForState(Player player, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Stops at the target state or at the 30-second deadline; the assertion after the loop
        // then reports a timeout as a wrong state.
        while (player.getPlaybackState() != state && System.currentTimeMillis() < end) {
            // Advancing the clock lets ExoPlayer's playback thread run its timed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives the playback thread time to move on between idles.
            Thread.sleep(5);
        }
        assertEquals(state, player.getPlaybackState());
    }

    /** One second of silence: a 16-bit mono WAV at the given sample rate. */
    private static File writeWav(File file, int sampleRate) throws IOException {
        // Two bytes per sample for 16-bit mono, so sampleRate samples make one second.
        int dataBytes = sampleRate * 2;
        // A 44-byte header precedes the samples; the sample bytes stay zero, which is silence.
        byte[] wav = new byte[44 + dataBytes];
        ascii(wav, 0, "RIFF");
        // The RIFF size is the file length minus 8: for 8000 Hz, 36 + 16000 = 16036.
        int32(wav, 4, 36 + dataBytes);
        ascii(wav, 8, "WAVEfmt ");
        // The fmt chunk is 16 bytes long for PCM.
        int32(wav, 16, 16);
        // Format 1 is PCM; only the low byte is set because the values are little-endian and the
        // high byte stays 0.
        wav[20] = 1;
        // One channel.
        wav[22] = 1;
        int32(wav, 24, sampleRate);
        // Byte rate is sampleRate × 1 channel × 2 bytes.
        int32(wav, 28, sampleRate * 2);
        // Block align: 2 bytes per sample frame.
        wav[32] = 2;
        // 16 bits per sample.
        wav[34] = 16;
        ascii(wav, 36, "data");
        // Size of the sample data that follows the header.
        int32(wav, 40, dataBytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return file;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            // The cast keeps the low 8 bits of each char, which is enough for the ASCII tags
            // written here.
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: byte i holds bits 8i to 8i+7. For example, 16036 (0x3EA4) becomes A4
            // 3E 00 00.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
