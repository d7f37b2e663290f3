/*
 * Starts a local BackendServer for each test and points the app at it through the debug-server
 * pref. The test opens the music detail screen for the "pop" channel and waits for its three
 * tracks. It then taps the second track and checks both the player screen's intent and the shared
 * play queue. After each test the static LifecycleTracker registration is undone, so the next
 * test's Application can register it.
 */
package com.calmeto.main.music.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.music.MusicQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import com.sysatro.lifecycle.LifecycleTracker;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** A music channel page lists its tracks from the backend and plays the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class MusicChannelTest {

    /** DvbApplication's start registers the static LifecycleTracker with this test's app only: let the next app register it. */
    @After
    public void releaseLifecycleTracker() {
        // Unregisters from this test's Application, which the next test replaces with a new one.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        // Clearing the static flag lets the next Application's start register the tracker again.
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
    }

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; its base URL is what the track URLs below are built from.
        server = BackendServer.start();
        // The app reads its server address from this pref key, so the channel request goes to the
        // local server.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void channelTracksLoadAndTheTappedOnePlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MusicDetailActivity.class).putExtra("musicId", "pop").putExtra("from", "search");
        ActivityController<MusicDetailActivity> controller =
                Robolectric.buildActivity(MusicDetailActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.rv);

        // The wait is in wall-clock time because the response is handled outside the main looper.
        // Each round advances the main looper 20 ms so posted UI updates run.
        long end = System.currentTimeMillis() + 30000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() < 3) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Fails with the actual count if the 30 s ran out.
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out the list makes it bind view holders; without that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);

        // Position 1 is the second track, which the server serves as files/t2.mp3.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.music_item_play).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.calmeto.main.musicplayer.MusicPlayerActivity", started.getComponent().getClassName());
        assertEquals(server.baseUrl() + "files/t2.mp3", started.getStringExtra("DATA_MUSIC_PLAY_AUDIOURL"));
        // MusicQueue.INSTANCE is process-wide, and it holds the whole channel, not only the tapped
        // track.
        assertEquals(3, MusicQueue.INSTANCE.getPlayQueue().size());
        controller.pause().stop().destroy();
    }
}
