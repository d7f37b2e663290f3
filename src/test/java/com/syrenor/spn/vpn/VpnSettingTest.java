/*
 * Robolectric tests that drive the main screen and the VPN settings screen against a local stub
 * backend, checking that a server chosen in the list, or picked by the automatic row, is the one
 * whose host reaches the VPN service. Each test starts a new stub in setUp, points Prefs at it and
 * resets VpnManager's static server state, so the tests do not depend on each other's order.
 * openServerList builds MainActivity, opens the settings screen from the drawer and stores the
 * main screen in the shared controller field. connectFromTheDrawer reads that field, so it works
 * only after openServerList has run in the same test. tearDown destroys the main screen only when
 * one was built, then stops the backend.
 */
package com.syrenor.spn.vpn;

import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.spn.tab.TabJobTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.melvono.lib.strongswan.VpnServer;

import com.calmeto.main.home.bean.EventbusEvents;
import com.calmeto.main.start.VpnSettingActivity;
import com.common.unit.ui.BusRegistrar;
import com.syrenor.process.MainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The server list of the VPN settings screen (opened from the drawer's server line) comes from the
 * backend; choosing a server there names it in the drawer, and the drawer's connect button then
 * connects to it; the automatic row picks the server by its load ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingTest {
    /**
     * A new stub per test, started in setUp and stopped in tearDown; its base URL goes into Prefs
     * before any activity is built.
     */
    private BackendServer backend;
    /**
     * Set only by openServerList; the offline test never builds MainActivity, so this can stay
     * null and tearDown checks for that.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // The app reads its server address from this Prefs key, so the screens built later fetch
        // the server list from the stub instead of the network.
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
        // With a null prepare result, VpnService.prepare reports the VPN as already allowed, so
        // connecting starts the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        TabJobTest.trackThisApplication();
        VpnDrawerTest.forgetLastTap();
        // a fresh process: no server picked yet, the automatic rotation at its start
        VpnManager.currentServer = null;
        VpnManager.autoLinkIp = "";
        VpnManager.getInstance().index = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Runs the remaining lifecycle steps in Android's order, so the main screen is torn
            // down like a real closing screen.
            controller.pause().stop().destroy();
        }
        backend.stop();
        VpnDrawerTest.releaseLifecycleTracker();
    }

    /** Opens the VPN settings screen from the drawer's server line and waits for the backend's list. */
    private ActivityController<VpnSettingActivity> openServerList() throws Exception {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BusRegistrar.post(new EventbusEvents.VpnLayoutClickEvent());
        // The main looper stays paused until it is idled, so the event's effects must run here
        // before the server line is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.rlVpnLine).performClick();
        // Robolectric records the started activity instead of launching it; the settings screen is
        // then built from that same intent, so any extras it carries are kept.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VpnSettingActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<VpnSettingActivity> settings = Robolectric.buildActivity(VpnSettingActivity.class, open).setup();
        // The list loads over the network on another thread; waitFor polls until the adapter holds
        // its four rows or fails after 30 seconds.
        RecyclerView list = settings.get().findViewById(R.id.rvBar);
        // the automatic row, the header, and the two servers the backend lists
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // findViewHolderForAdapterPosition returns holders only after a layout pass. A raw 1080
        // has no mode bits, so it is an UNSPECIFIED measure spec with that size.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return settings;
    }

    /** Taps the drawer's connect button; gives the host handed to the VPN service. */
    private String connectFromTheDrawer() throws Exception {
        // Moves the main looper's clock on two seconds so that work the main screen posted with a
        // delay has run before the connect button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.get().findViewById(R.id.rlVpnConn).performClick();
        Intent started = VpnDrawerTest.waitForVpnService(RuntimeEnvironment.getApplication());
        // The server reaches the service as a Serializable extra; its host is the address each
        // test compares.
        return ((VpnServer) started.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS")).host;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChosenServerIsTheOneConnected() throws Exception {
        ActivityController<VpnSettingActivity> settings = openServerList();
        RecyclerView list = settings.get().findViewById(R.id.rvBar);
        // Row 3 is the second server the stub lists (0 automatic, 1 header, 2 first server).
        TextView city = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.countryTv);
        assertEquals("0.645", city.getText().toString());
        // Drawing real pixels for the screenshot needs the native graphics mode set on this test.
        LoadingActivityStartTest.screenshot(settings.get().getWindow().getDecorView(), "vpn_servers");

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so this passes only if picking a server actually stored false, not
        // merely because the key was missing.
        assertFalse(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true));
        settings.pause().stop().destroy();
        // Idling after closing the settings screen lets the main screen show the chosen name
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.645", ((TextView) controller.get().findViewById(R.id.tvVpnName)).getText().toString());
        assertEquals("127.0.0.2", connectFromTheDrawer());
    }

    @Test
    public void theAutomaticRowConnectsTheServerWithTheBestLoadRatio() throws Exception {
        ActivityController<VpnSettingActivity> settings = openServerList();
        RecyclerView list = settings.get().findViewById(R.id.rvBar);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false, so only a stored true from tapping the automatic row passes.
        assertTrue(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", false));
        settings.pause().stop().destroy();
        // the second server's ratio (0.645) beats the first's (0.28)
        assertEquals("127.0.0.2", connectFromTheDrawer());
    }

    @Test
    public void offlineTheListStopsLoadingAndOffersARetry() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline before the screen loads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built without an intent, since this test does not open the screen from the drawer.
        ActivityController<VpnSettingActivity> settings = Robolectric.buildActivity(VpnSettingActivity.class).setup();
        // Offline, the refresh spinner must already be off and the error view, which offers the
        // retry, shown.
        assertFalse(((SwipeRefreshLayout) settings.get().findViewById(R.id.rvBarRefresh)).isRefreshing());
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.error_layout).getVisibility());
        settings.pause().stop().destroy();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the backend answers on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Fails with "timed out" once 30 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused main looper's clock and runs what falls due; the real sleep
            // gives the network threads time to move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
