/*
 * Loads one existing PNG and one missing file into image views, then waits for both callbacks
 * while pumping the main looper. It expects one success, one failure, and the decoded pixels shown
 * in the first view. Because the load result reaches the view through main-thread work, the test
 * must idle the Robolectric main looper or nothing is delivered.
 */
package com.sysatro.imageload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sysatro.cache.CacheConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewLoaderTest {

    @Test
    public void loadsIntoTheViewOnTheMainThreadAndReportsMissingFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cache-side loader is initialised before any request is made through the view-side
        // shared loader.
        com.sysatro.cache.ImageLoader.INSTANCE.init(new CacheConfig(app));
        File file = new File(app.getCacheDir(), "green.png");
        Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(app);
        // A concurrent list, so the polling loop reads additions made from whichever thread runs a
        // callback.
        List<Boolean> results = new CopyOnWriteArrayList<>();

        // The Kotlin callback type needs the lambda to return Unit.INSTANCE; each callback records
        // only the success flag.
        ImageLoader.shared.load("file://" + file.getAbsolutePath())
                .setCallback((url, ok, msg) -> { results.add(ok); return Unit.INSTANCE; }).into(view);
        ImageLoader.shared.load("file://" + file.getAbsolutePath() + ".missing")
                .setCallback((url, ok, msg) -> { results.add(ok); return Unit.INSTANCE; }).into(new ImageView(app));
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all, and stops early
        // once both callbacks have arrived. Each pass idles the main looper so posted results are
        // delivered.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, results.size());
        // The two callbacks may finish in either order, so the check is by membership rather than
        // by position.
        assertTrue(results.contains(true) && results.contains(false));
        // A 4x4 all-green source, so pixel (1,1) must be green if the view holds the decoded
        // bitmap.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(1, 1));
    }
}
