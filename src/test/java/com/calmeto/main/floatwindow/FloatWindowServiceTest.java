/*
 * Grants the overlay app-op, then asks FloatWindowManager to show a video URL, which starts
 * FloatWindowService. The test replays that recorded start intent into a Robolectric service. It
 * finds the view the service added through the WindowManager shadow and checks the bubble's size
 * before and after a tap on its button.
 */
package com.calmeto.main.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import free.speedvpn.video.downloader.R;

/** The floating bubble opens once the overlay permission is granted, and a tap widens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatWindowServiceTest {

    @Test
    public void bubbleOpensAtHalfWidthAndATapWidensItToTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // op 24 is SYSTEM_ALERT_WINDOW, the one FloatWindowManager checks
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(24, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // With the op allowed, handleResult starts the service straight away; the application
        // shadow records the intent.
        FloatWindowManager.getInstance().handleResult(activity, "https://video.example/v.mp4");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://video.example/v.mp4", started.getStringExtra("VIDEO_URL"));

        // The recorded intent is replayed as the start command, with flags 0 and start id 1, as
        // the system would deliver it.
        ServiceController<FloatWindowService> controller =
                Robolectric.buildService(FloatWindowService.class, started).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        List<View> views = shadowWm.getViews();
        // The bubble is taken to be the last view added to the window manager.
        View bubble = views.get(views.size() - 1);
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // Width is half the display in whole pixels: 540 on a 1080-pixel-wide display.
        assertEquals(screenWidth / 2, ((WindowManager.LayoutParams) bubble.getLayoutParams()).width);

        bubble.findViewById(R.id.btn).performClick();
        // Half a second of main-looper time lets work posted by the tap run before the sizes are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(screenWidth, params.width);
        // Height is three quarters of the full width, multiplied before dividing: 1080 * 3 / 4 =
        // 810.
        assertEquals(screenWidth * 3 / 4, params.height);
        // Ends the service's lifecycle.
        controller.destroy();
    }
}
