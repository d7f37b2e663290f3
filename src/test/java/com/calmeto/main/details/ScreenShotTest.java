/*
 * Opens the video details screen on a short local WAV written by a helper, gives the screenshot
 * fragment a solid red 320x180 bitmap as its shot and shows it in the overlay container. The test
 * then waits for a media scanner broadcast whose file path ends in v.jpg. The wait alternates
 * main-looper idling with real sleeps so both posted main-thread work and other threads can
 * progress, and gives up after 30 s of wall time. Afterwards the lifecycle tracker is unregistered
 * and its initialized flag cleared so the next test's application can register it.
 */
package com.calmeto.main.details;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.syrenor.dao.gen.DownloadItemData;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import com.sysatro.lifecycle.LifecycleTracker;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import free.speedvpn.video.downloader.R;

/** A captured frame opens in the screenshot page, which saves it with the watermark. */
// Real pixels: the page scales, blurs and watermarks the shot.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {

    /** DvbApplication's start registers the static LifecycleTracker with this test's app only: let the next app register it. */
    @After
    public void releaseLifecycleTracker() {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
    }

    @Test
    public void shotIsSavedToPicturesAndScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = VideoDetailsActivTest.writeWav(new File(app.getFilesDir(), "shot.wav"), 8000);
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(file.getParent());
        item.setTitle(file.getName());
        // startLocal only records the start intent; the activity is built from that recorded
        // request so it gets the same extras.
        VideoDetailsActiv.startLocal(app, item, false);
        ActivityController<VideoDetailsActiv> activity =
                Robolectric.buildActivity(VideoDetailsActiv.class, shadowOf(app).getNextStartedActivity()).setup();

        // The frame a TextureView would give (Robolectric draws no video frames).
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The shot is handed over through the static field, which must be set before the fragment
        // is shown.
        ScreenShotFragment.shotBitmap = frame;
        ScreenShotFragment.newInstance("").show(activity.get().getSupportFragmentManager(), "ScreenShotFragment",
                R.id.video_details_overlay, activity.get().findViewById(R.id.video_details_overlay), null);

        boolean scanned = false;
        long end = System.currentTimeMillis() + 30000;
        // Loops until a matching broadcast is seen or 30 s of real time pass, each pass advancing
        // the looper 20 ms and sleeping 5 ms.
        while (!scanned && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Every recorded broadcast is rechecked on each pass; scanned stays true once any one
            // matches.
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                        && i.getData().getPath().endsWith("v.jpg");
            }
            Thread.sleep(5);
        }
        assertTrue("the watermarked shot is saved and handed to the media scanner", scanned);
        // Driving the screen through pause, stop and destroy ends it before the next test.
        activity.pause().stop().destroy();
    }
}
