package com.calmeto.main.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer3.c.b.b.ThumbnailRender;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.exo.PlayerView;
import com.sysatro.lifecycle.LifecycleTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import free.speedvpn.video.downloader.R;

/**
 * The video screen's cut button opens the cut page; its export is refused until the strip's
 * thumbnails are in, then composes the selected range into a new MP4 in the app's "video" folder.
 * Robolectric draws no GL frames: the test hands the thumbnail generator the 15 frames its GL
 * readback would give, and the export stops at the encoder's first frame, which GL would draw.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCutTest {

    @After
    public void releaseLifecycleTracker() {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
    }

    @Test
    public void cutFromTheVideoScreenExportsTheRangeToANewMp4() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = VideoDetailsActivTest.writeWav(new File(app.getFilesDir(), "cut.wav"), 8000, 8);
        File videoDir = app.getExternalFilesDir("video");
        assertTrue(new File(videoDir, "old.mp4").createNewFile());
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(file.getParent());
        item.setTitle(file.getName());
        VideoDetailsActiv.startLocal(app, item, false);
        ActivityController<VideoDetailsActiv> activity =
                Robolectric.buildActivity(VideoDetailsActiv.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerView playerView = activity.get().findViewById(R.id.video_details_player);
        VideoDetailsActivTest.waitFor(playerView.getPlayer());
        playerView.getPlayer().setPlayWhenReady(false);
        playerView.getPlayer().seekTo(7000);
        idle(10);

        // The frame the player's TextureView would give to the cut button.
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        playerView.videoCutCallbackListener.onVideoCutCallbackListener("", frame);
        idle(50);
        VideoCutFragment cut = (VideoCutFragment) activity.get().getSupportFragmentManager()
                .findFragmentByTag("VideoCutFragment");
        View compose = cut.getView().findViewById(R.id.ivCompose);
        assertArrayEquals("the cut page clears earlier output", new String[0], videoDir.list());
        // The selection starts 5 s before the cut point (7 s) and ends 10 s on, capped at the clip's end (8 s).
        assertEquals("Total :6.0s", ((TextView) cut.getView().findViewById(R.id.tvDur)).getText().toString());

        compose.performClick();
        idle(20);
        assertEquals("no export before the thumbnails are in", View.VISIBLE, compose.getVisibility());

        Object presenter = ReflectionHelpers.getField(cut, "composer");
        ThumbnailRender thumbnails = ReflectionHelpers.getField(ReflectionHelpers.getField(presenter, "frameExtractor"), "thumbnailGenerator");
        for (int i = 0; i < 15; i++) {
            thumbnails.onThumbnailGet(Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888), i * 533);
        }
        idle(50);
        compose.performClick();
        idle(50);

        assertEquals(View.GONE, compose.getVisibility());
        assertEquals(View.VISIBLE, cut.getView().findViewById(R.id.progressBar).getVisibility());
        String[] out = videoDir.list();
        assertTrue("one new <millis>.mp4 in the app's video folder",
                out.length == 1 && out[0].matches("\\d{13}\\.mp4"));
        // The encoder's session started: it set the export player (muted and paused until then) playing.
        Player exportPlayer = ReflectionHelpers.getField(presenter, "thumbPlayer");
        assertTrue(exportPlayer.getPlayWhenReady());
        // Not destroyed: releasing a running export waits for the encoder's end of stream, which
        // Robolectric's MediaCodec never gives.
    }

    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
