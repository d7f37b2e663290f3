package com.calmeto.main.details;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calmeto.main.details.floating.FloatingWindowPlayer;
import com.google.android.exoplayer2.ExoPlayer;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import com.sysatro.lifecycle.LifecycleTracker;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import free.speedvpn.video.downloader.R;

/** J21: the floating button hands the running player to the floating window service. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

    /** DvbApplication's start registers the static LifecycleTracker with this test's app only: let the next app register it. */
    @After
    public void releaseLifecycleTracker() {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
    }

    @Test
    public void floatingButtonMovesThePlayerIntoTheWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        File file = VideoDetailsActivTest.writeWav(new File(app.getFilesDir(), "float.wav"), 8000);
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(file.getParent());
        item.setTitle(file.getName());
        VideoDetailsActiv.startLocal(app, item, false);
        ActivityController<VideoDetailsActiv> activity =
                Robolectric.buildActivity(VideoDetailsActiv.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerView playerView = activity.get().findViewById(R.id.video_details_player);
        ExoPlayer handed = playerView.getPlayer();

        playerView.findViewById(R.id.exit_full_floatingW).performClick();
        assertTrue(activity.get().isFinishing());

        // The screen's base (MusicFloatActivity) also starts the music service: skip to the floating player.
        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !FloatingWindowPlayer.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        ServiceController<FloatingWindowPlayer> controller = Robolectric.buildService(FloatingWindowPlayer.class, service);
        // Android gives a service its own ContextImpl whose outer context is the service, so views it
        // inflates get the service (PlayerControlView needs its PlayerHost); Robolectric attaches it to
        // the application's. Give it its own, as Android does.
        Context own = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, controller.get()));
        ReflectionHelpers.setField(ContextWrapper.class, controller.get().getBaseContext(), "mBase", own);
        controller.create().startCommand(0, 1);
        WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        boolean found = false;
        for (View v : shadowWm.getViews()) {
            PlayerView floating = findPlayerView(v);
            found |= floating != null && floating.getPlayer() == handed;
        }
        assertTrue("the floating window shows the handed player", found);
        controller.destroy();
    }

    private static PlayerView findPlayerView(View v) {
        if (v instanceof PlayerView) {
            return (PlayerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PlayerView p = findPlayerView(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
