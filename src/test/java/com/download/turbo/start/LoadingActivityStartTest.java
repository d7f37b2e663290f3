/*
 * Starts the launcher LoadingActivity with a local BackendServer whose base URL sits under the
 * debug server key, lets 1600 ms of main-looper time pass, and checks that the next started intent
 * targets MainActivity and that LoadingActivity finishes. The first test then builds MainActivity
 * from that same intent, checks the home views and saves screenshots of both screens; the second
 * sends a url push with empty content. The first test also asserts that the running application,
 * configured as MountedStorageApp, is a DvbApplication.
 */
package com.download.turbo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calmeto.main.start.DvbApplication;
import com.syrenor.process.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The app's start: the launcher LoadingActivity, under the manifest's DvbApplication and
 * against the backend stand-in, opens MainActivity, which shows the home page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class LoadingActivityStartTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The lifecycle registry registers with the first Application of the process only (and the
        // app's one-time start ran in an earlier test of this JVM): register it with this test's.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sysatro.lifecycle.LifecycleTracker.class, "initialized", false);
        com.sysatro.lifecycle.LifecycleTracker.INSTANCE.register(RuntimeEnvironment.getApplication());
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensMainActivityWithTheHomePage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DvbApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        // Taken right after setup, before any looper time passes, so it shows the loading screen
        // as first drawn.
        screenshot(loading.getWindow().getDecorView(), "loading");

        // Runs tasks due within 1600 ms on the main looper; a null next intent means no activity
        // had been started by then.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // Built from the started intent itself, so MainActivity gets the extras LoadingActivity
        // set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted during setup before the home views are checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getHomeRoot());
        assertEquals(View.VISIBLE, main.getHomeRoot().getRootLayout().getVisibility());
        assertNotNull(main.getHomeContentView());
        screenshot(main.getWindow().getDecorView(), "main");
    }

    @Test
    public void urlPushWithoutUrlStillOpensMainActivity() {
        Intent push = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("source", "fcm").putExtra("type", "url").putExtra("content", "");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, push).setup().get();

        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    /** Saves what the screen shows to target/screens/NAME.png. */
    public static void screenshot(View root, String name) throws Exception {
        // Lays the view out only when it has no width yet or a layout is pending: width falls back
        // to 320 and, with no height, the view may take up to 470.
        if (root.getWidth() == 0 || root.isLayoutRequested()) {
            // Lays out what changed since the last frame; a dialog's window, not laid out here at
            // all, gets the screen's width and its own height.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 320, View.MeasureSpec.EXACTLY),
                    root.getHeight() > 0 ? View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        int w = root.getWidth();
        int h = root.getHeight();
        // createBitmap rejects a zero width or height, so the layout step above must have given
        // the view a size.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs creates it if missing and does nothing when it
        // exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
