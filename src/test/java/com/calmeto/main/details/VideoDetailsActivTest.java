package com.calmeto.main.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import com.sysatro.lifecycle.LifecycleTracker;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import free.speedvpn.video.downloader.R;

/** J20: a downloaded file opens in the video screen and plays in its PlayerView on ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsActivTest {

    /** DvbApplication's start registers the static LifecycleTracker with this test's app only: let the next app register it. */
    @After
    public void releaseLifecycleTracker() {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
    }

    @Test
    public void localFilePlaysAndPausesFromTheControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = writeWav(new File(app.getFilesDir(), "clip.wav"), 8000);
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(file.getParent());
        item.setTitle(file.getName());

        VideoDetailsActiv.startLocal(app, item, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoDetailsActiv> controller =
                Robolectric.buildActivity(VideoDetailsActiv.class, intent).setup();
        PlayerView playerView = controller.get().findViewById(R.id.video_details_player);
        ExoPlayer player = playerView.getPlayer();

        // Played with autoplay: the short file may already have ended by the time it is checked.
        waitFor(player);
        assertEquals(1000, player.getDuration());
        assertTrue(player.getPlayWhenReady());

        playerView.findViewById(R.id.exo_pause).performClick();
        assertFalse(player.getPlayWhenReady());
        controller.pause().stop().destroy();
    }

    static void waitFor(ExoPlayer player) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (player.getPlaybackState() != Player.STATE_READY && player.getPlaybackState() != Player.STATE_ENDED
                && System.currentTimeMillis() < end) {
            // Advancing the clock lets ExoPlayer's playback thread run its timed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    }

    /** One second of silence: a 16-bit mono WAV at the given sample rate. */
    static File writeWav(File file, int sampleRate) throws IOException {
        return writeWav(file, sampleRate, 1);
    }

    /** Silence of the given length in seconds. */
    static File writeWav(File file, int sampleRate, int seconds) throws IOException {
        int dataBytes = sampleRate * 2 * seconds;
        byte[] wav = new byte[44 + dataBytes];
        ascii(wav, 0, "RIFF");
        int32(wav, 4, 36 + dataBytes);
        ascii(wav, 8, "WAVEfmt ");
        int32(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        int32(wav, 24, sampleRate);
        int32(wav, 28, sampleRate * 2);
        wav[32] = 2;
        wav[34] = 16;
        ascii(wav, 36, "data");
        int32(wav, 40, dataBytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return file;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
