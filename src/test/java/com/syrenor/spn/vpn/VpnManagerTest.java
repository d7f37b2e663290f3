/*
 * Tests VpnManager on its own, without MainActivity. setUp clears its static server and auto-link
 * fields, builds a fresh manager and feeds it a fixed vpn/info/get answer with two servers and
 * shared credentials. One test checks parsing and pickServer's choice by connect index or by saved
 * line. The other starts the VPN for the second server and reads the start intent back.
 */
package com.syrenor.spn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.melvono.lib.strongswan.VpnServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

/**
 * The server list as vpn/info/get answers it, the automatic or chosen server, and a connect that
 * hands the chosen server to ACVpnService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnManagerTest.App.class)
public class VpnManagerTest {
    /**
     * Both process hooks are empty, so nothing runs in them under this test application.
     */
    public static class App extends BaseApplication {
        @Override
        protected void onProcessStart(String processName) {
        }

        @Override
        protected void onProcessNameReady(String processName) {
        }
    }

    /**
     * Two servers share the map's credentials; server_load "35.5" is expected to parse to 35.
     */
    private static final String VPN_INFO = "{\"map\":{\"account\":\"acc\",\"eappasswd\":\"eap-pass\",\"eapuser\":\"eap-user\",\"passwd\":\"pass\"},"
            + "\"serlist\":[{\"city\":\"Local A\",\"host_ip\":\"10.0.0.1\",\"server_load\":\"35.5\",\"sort\":\"1\",\"country\":\"US\"},"
            + "{\"city\":\"Local B\",\"host_ip\":\"10.0.0.2\",\"server_load\":\"72\",\"sort\":\"2\",\"country\":\"DE\"}]}";

    private VpnManager manager;

    @Before
    public void setUp() {
        // Static fields are cleared so each test starts from the same state.
        VpnManager.currentServer = null;
        VpnManager.isAutoLink = false;
        manager = new VpnManager();
        manager.setInfo(VPN_INFO);
    }

    @Test
    public void theServerIsChosenAutomaticallyOrByTheSavedLine() {
        assertEquals(2, manager.getServerList().size());
        assertEquals("eap-user", manager.getServerList().get(1).eapUser);
        assertEquals(35, manager.getServerList().get(0).serverLoadInt);

        // automatic: the connect count walks the list and wraps
        manager.index = 1;
        assertEquals("Local B", manager.pickServer().city);
        manager.index = 2;
        assertEquals("Local A", manager.pickServer().city);

        // chosen: the saved line
        Prefs.putBoolean("MMKV_KEY_VPN_AUTO", false);
        // The saved line is matched against host_ip, here the second server's.
        Prefs.putString(manager.vpnLineKey, "10.0.0.2");
        assertEquals("Local B", manager.pickServer().city);

        // a saved line no longer served falls back to automatic
        Prefs.putString(manager.vpnLineKey, "10.0.0.9");
        // index is still 2, so the automatic pick is Local A, and the auto flag is switched back
        // on.
        assertEquals("Local A", manager.pickServer().city);
        assertTrue(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", false));
    }

    @Test
    public void connectingHandsTheChosenServerToTheVpnService() {
        // Consent counts as already given, so no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        manager.startVpn(activity, Activity.class, manager.getServerList().get(1), false, false, false);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        VpnServer server = (VpnServer) started.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS");
        assertEquals("10.0.0.2", server.host);
        assertEquals(2, server.port);
        assertEquals("eap-user", server.eapUser);
        assertEquals("eap-pass", server.eapPassword);
        assertEquals("10.0.0.2", Prefs.getString(manager.vpnLineKey));
    }
}
