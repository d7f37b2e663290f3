package com.syrenor.spn.vpn;

import com.syrenor.spn.tab.TabJobTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowVpnService;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The server list of the VPN settings screen (opened from the drawer's server line) comes from the
 * backend; choosing a server there names it in the drawer, and the drawer's connect button then
 * connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingTest {
    private BackendServer backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
        ShadowVpnService.setPrepareResult(null);
        TabJobTest.trackThisApplication();
        VpnDrawerTest.forgetLastTap();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
        VpnDrawerTest.releaseLifecycleTracker();
    }

    @Test
    public void theChosenServerIsTheOneConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BusRegistrar.post(new EventbusEvents.VpnLayoutClickEvent());
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.rlVpnLine).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VpnSettingActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<VpnSettingActivity> settings = Robolectric.buildActivity(VpnSettingActivity.class, open).setup();
        RecyclerView list = settings.get().findViewById(R.id.rvBar);
        // the automatic row, the header, and the two servers the backend lists
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        TextView city = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.countryTv);
        assertEquals("Local B", city.getText().toString());

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true));
        settings.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local B", ((TextView) main.findViewById(R.id.tvVpnName)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.rlVpnConn).performClick();
        Intent started = VpnDrawerTest.waitForVpnService(app);
        assertEquals("127.0.0.2", ((VpnServer) started.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS")).host);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
