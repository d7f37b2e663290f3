package com.syrenor.spn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.melvono.lib.strongswan.ACVpnService;
import co.melvono.lib.strongswan.VpnAgent;
import co.melvono.lib.strongswan.VpnServer;

import com.calmeto.main.start.DvbApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

/**
 * The home VPN drawer's connect button: the first tap fetches the server list from the backend
 * (vpn/info/get) and connects through ACVpnService, the second tap disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnDrawerTest.App.class)
public class VpnDrawerTest {
    public static class App extends BaseApplication {
        @Override
        protected void onProcessStart(String processName) {
        }

        @Override
        protected void onProcessNameReady(String processName) {
        }
    }

    private BackendServer backend;
    private ServiceController<ACVpnService> service;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
        // the request dispatcher VpnManager fetches the server list through, as the app sets it up
        DvbApplication.initConfig();
        // the user has granted the VPN permission
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
    }

    @Test
    public void theConnectButtonConnectsThenDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout panel = new FrameLayout(activity);
        activity.setContentView(panel);
        // MainActivity hands the agent's events to VpnManager, and HomeRoot builds the drawer on its panel
        VpnManager.getInstance().registerListener(VpnAgent.getInstance(activity));
        new VpnDrawer(activity, panel, false);
        TextView hint = panel.findViewById(R.id.tvHint);
        // the button drops taps within 1.5 s of the last one (on the clock that starts at boot)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        panel.findViewById(R.id.rlVpnConn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACVpnService.class.getName(), started.getComponent().getClassName());
        VpnServer server = (VpnServer) started.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS");
        assertEquals("127.0.0.1", server.host);
        assertEquals("local-user", server.eapUser);
        assertEquals(2, VpnManager.getInstance().getServerList().size());

        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(VpnAgent.getInstance(activity).isConnected());
        assertEquals(activity.getString(R.string.vpn_hint_connected), hint.getText().toString());

        panel.findViewById(R.id.rlVpnConn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(VpnAgent.getInstance(activity).isConnected());
        assertTrue(VpnManager.getInstance().isManualDisconnect());
        assertEquals(activity.getString(R.string.vpn_hint), hint.getText().toString());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
