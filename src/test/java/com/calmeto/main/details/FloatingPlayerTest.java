/*
 * Opens the video details screen on a local file through VideoDetailsActivTest's helpers, taps the
 * floating button in the player controls and checks that the floating window service shows the
 * very ExoPlayer the screen held. The steps run in order: grant overlay permission, open the
 * screen and keep its player, click the button, find the FloatingWindowPlayer start request among
 * the started services, give that service its own base context, start it, then search every view
 * Robolectric's window manager holds for a PlayerView bound to that player. Native graphics mode
 * and the application class come from the annotations.
 */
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
import com.calmeto.main.myfile.MountedStorageApp;
import com.google.android.exoplayer2.ExoPlayer;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import free.speedvpn.video.downloader.R;

/** The video screen's floating button hands the running player to the floating window service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MountedStorageApp.class)
public class FloatingPlayerTest {

    @Test
    public void floatingButtonMovesThePlayerIntoTheWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted before the screen opens, as read through
        // Settings.canDrawOverlays.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<VideoDetailsActiv> activity = VideoDetailsActivTest.openFromMyFiles("float.mp4");
        PlayerView playerView = activity.get().findViewById(R.id.video_details_player);
        // Kept to compare by identity: the window must show this same player object, not a new
        // one.
        ExoPlayer handed = playerView.getPlayer();

        // The controls are hidden until shown, and isShown is false for a view whose parents are
        // hidden.
        VideoDetailsActivTest.showControls(playerView);
        View button = playerView.findViewById(R.id.exit_floatingW);
        assertTrue("the floating button shows", button.isShown());
        VideoDetailsActivTest.screenshot(activity.get(), "video_floating_button");
        button.performClick();
        // The click hands the player over and finishes the screen.
        assertTrue(activity.get().isFinishing());

        // The screen's base (MusicFloatActivity) also starts the music service: skip to the floating player.
        Intent service = shadowOf(app).getNextStartedService();
        // Started services are dequeued in order; others are skipped until the floating player's,
        // leaving null if it was never started.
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
        // Replacing mBase of the service's current base context makes the service's calls go
        // through the new context, whose outer context is the service.
        ReflectionHelpers.setField(ContextWrapper.class, controller.get().getBaseContext(), "mBase", own);
        // The context swap comes before create, so anything the service inflates from then on sees
        // it.
        controller.create().startCommand(0, 1);
        WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        boolean found = false;
        for (View v : shadowWm.getViews()) {
            PlayerView floating = findPlayerView(v);
            // found is OR-ed over all added views, so any one window holding the handed player is
            // enough.
            found |= floating != null && floating.getPlayer() == handed;
        }
        assertTrue("the floating window shows the handed player", found);
        controller.destroy();
    }

    /**
     * Depth-first search that returns the first PlayerView in v's subtree, v itself included, or
     * null when there is none.
     */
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
