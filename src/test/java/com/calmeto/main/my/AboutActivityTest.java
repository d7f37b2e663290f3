/*
 * Runs the About screen against a local BackendServer. The first test reaches it from the settings
 * screen, taps "check" and waits for the button and description to show the update offer. The
 * second test points the app at an unreachable address and waits for the button to go back to
 * "check". Both tests poll the main looper against a real-time deadline while the request
 * completes.
 */
package com.calmeto.main.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.spn.activity.SpnSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** About screen, opened from the settings: "check" asks the backend for the newest version and offers the update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // Each test starts its own server and points the app at it; the second test overrides this
        // pref later.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void checkFindsTheNewerVersionAndOffersIt() throws Exception {
        // The settings screen is built only to follow its About row; the intent it records is then
        // used to open About.
        SpnSettingActivity settings = Robolectric.buildActivity(SpnSettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_about).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // About is built from the recorded intent, so any extras the settings screen passes reach
        // it.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView button = activity.findViewById(R.id.upload_btn);
        // The starting label is the baseline the click changes.
        assertEquals(activity.getString(R.string.my_item_about_btn_check), button.getText().toString());

        button.performClick();
        String offer = activity.getString(R.string.my_item_about_btn_text);
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s of real time, running due main-looper tasks each round and sleeping
        // 20 ms so the request can finish.
        while (!offer.equals(button.getText().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Repeated after the loop so a timeout fails with both labels in the message.
        assertEquals(offer, button.getText().toString());
        assertEquals(activity.getString(R.string.my_item_about_desc),
                ((TextView) activity.findViewById(R.id.upload_desc)).getText().toString());
        // Uses the shared screenshot helper, with the offer on screen.
        LoadingActivityStartTest.screenshot(activity.getWindow().getDecorView(), "about");
    }

    /** A check that fails (the backend can't be reached) gives the "check" button back, so it can be tried again. */
    @Test
    public void aFailedCheckCanBeTriedAgain() throws Exception {
        // Built without going through settings: this test only covers the button's states.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.upload_btn);
        // Port 1 on the loopback address is set after the screen is up and before the tap, so the
        // check's request reaches no server.
        Prefs.putString("v2mate_debug_server_key", "http://127.0.0.1:1/");

        button.performClick();
        // The "checking" label is set at once, before the request has any answer.
        assertEquals(activity.getString(R.string.my_item_about_btn_checking), button.getText().toString());
        String check = activity.getString(R.string.my_item_about_btn_check);
        long end = System.currentTimeMillis() + 30000;
        // Waits for the failure to put "check" back, which is what lets the user try again.
        while (!check.equals(button.getText().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(check, button.getText().toString());
    }
}
