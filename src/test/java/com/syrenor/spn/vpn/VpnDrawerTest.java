/*
 * Runs the home VPN drawer end to end inside MainActivity. The drawer opens when
 * VpnLayoutClickEvent is posted, and the connect tap is followed to the ACVpnService start intent.
 * The service is then driven by hand until VpnAgent reports connected, and a notification brings
 * the drawer back to disconnect. setUp works in a set order: the backend and its address in Prefs,
 * the VPN permission as granted, the lifecycle tracker moved to this Application and
 * ActionThrottle's last tap cleared; tearDown releases the service, activity, backend and tracker.
 * The banner test writes the backend's ad config files to disk before the activity starts. waitFor
 * and waitForVpnService poll while advancing the main looper's clock, since timed work only moves
 * when the test drives it.
 */
package com.syrenor.spn.vpn;

import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.spn.tab.TabJobTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.calmeto.lib.ad.country.AdConfigPath;
import co.melvono.lib.strongswan.ACVpnService;
import co.melvono.lib.strongswan.VpnAgent;
import co.melvono.lib.strongswan.VpnServer;

import com.calmeto.main.home.bean.EventbusEvents;
import com.common.unit.ActionThrottle;
import com.common.unit.ui.BusRegistrar;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonParser;
import com.syrenor.process.MainActivity;
import com.sysatro.lifecycle.LifecycleTracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The home VPN drawer, opened from the location bar's VPN button: its connect button fetches the
 * server list from the backend (vpn/info/get) and connects through ACVpnService; opened again
 * after connecting, by the VPN notification's tap, the same button disconnects. The open drawer
 * shows the vpn_home_banner ad.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnDrawerTest {
    private BackendServer backend;
    private ServiceController<ACVpnService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
        // the user has granted the VPN permission
        ShadowVpnService.setPrepareResult(null);
        TabJobTest.trackThisApplication();
        forgetLastTap();
    }

    /** ActionThrottle keeps an earlier test's last tap, on a clock that starts again at boot. */
    static void forgetLastTap() throws Exception {
        // lastActionTime is private on the singleton, hence reflection; with 0, any tap is
        // accepted once the clock is past 1.5 s.
        Field last = ActionThrottle.class.getDeclaredField("lastActionTime");
        last.setAccessible(true);
        last.setLong(ActionThrottle.getInstance(), 0);
    }

    public static void releaseLifecycleTracker() throws Exception {
        // Undoes trackThisApplication without registering again, so the next test's setUp starts
        // from an unregistered tracker.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        Field initialized = LifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Only a test that started the service has one to destroy, and it goes before the
            // activity.
            service.destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        backend.stop();
        releaseLifecycleTracker();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theConnectButtonConnectsThenDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // the location bar's VPN button opens the drawer (VpnLayoutClickEvent)
        BusRegistrar.post(new EventbusEvents.VpnLayoutClickEvent());
        shadowOf(Looper.getMainLooper()).idle();
        TextView hint = activity.findViewById(R.id.tvHint);
        // the button drops taps within 1.5 s of the last one (on the clock that starts at boot)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LoadingActivityStartTest.screenshot(activity.getWindow().getDecorView(), "vpn_drawer");

        activity.findViewById(R.id.rlVpnConn).performClick();
        // Skips other started services and returns the VPN one, whose extra carries the server
        // picked from the stub backend's list.
        Intent started = VpnDrawerTest.waitForVpnService(app);
        VpnServer server = (VpnServer) started.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS");
        // Host, EAP user and the list size of 2 all come from the stub backend's vpn/info/get
        // answer.
        assertEquals("127.0.0.1", server.host);
        assertEquals("local-user", server.eapUser);
        assertEquals(2, VpnManager.getInstance().getServerList().size());

        // Robolectric does not run a started service by itself, so it is created and started here
        // with the same intent.
        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);
        assertTrue(VpnAgent.getInstance(activity).isConnected());
        // the button shows the connected state once its connect animation has played
        String connected = activity.getString(R.string.vpn_hint_connected);
        // waitFor keeps advancing the clock until the connect animation sets the connected hint.
        waitFor(() -> connected.equals(hint.getText().toString()));

        // Both notifications, the service's and the app's, open MainActivity.
        Notification ofService = shadowOf(service.get()).getLastForegroundNotification();
        // The service's foreground notification must carry a content intent, and its saved intent
        // must resolve to MainActivity.
        assertNotNull("the service's notification opens a screen", ofService.contentIntent);
        assertEquals(MainActivity.class.getName(), opens(shadowOf(ofService.contentIntent).getSavedIntent()));
        Notification ofApp = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> n.contentView != null && n.contentView.getLayoutId() == R.layout.vpn_notification).findFirst().get();
        // Inflating the RemoteViews and clicking the root fires the click intent set on it, read
        // back as the next started activity.
        ofApp.contentView.apply(app, new FrameLayout(app)).performClick();
        Intent fromNotification = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opens(fromNotification));

        // the drawer closes itself after connecting; the notification's tap, delivered to the
        // running MainActivity, opens it again, and its button disconnects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // newIntent hands the notification's intent to the running activity instead of building a
        // new one.
        main.newIntent(fromNotification);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rlVpnConn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Disconnecting by the button counts as a manual disconnect, and the hint returns to its
        // idle text.
        assertFalse(VpnAgent.getInstance(activity).isConnected());
        assertTrue(VpnManager.getInstance().isManualDisconnect());
        assertEquals(activity.getString(R.string.vpn_hint), hint.getText().toString());
    }

    @Test
    public void theOpenDrawerShowsTheVpnHomeBanner() throws Exception {
        // the ad config files as LoadingActivity fetches them from the backend
        File dir = new File(AdConfigPath.instance.getConfigDir());
        dir.mkdirs();
        write(new File(dir, "ad_id_config"), servedFile("ad_id_config.json"));
        write(new File(dir, "ad_config"), servedFile("ad_config.json"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        BusRegistrar.post(new EventbusEvents.VpnLayoutClickEvent());
        // One second of clock for the drawer to open and its banner to be added before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ViewGroup container = activity.findViewById(R.id.container_ad_banner);
        View banner = container.findViewById(R.id.admobBannerRootView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** The activity that intent starts, as the system resolves it. */
    private static String opens(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Null when no activity matches, which then fails the equality check against
        // MainActivity's name.
        return found == null ? null : found.activityInfo.name;
    }

    private static String servedFile(String name) throws IOException {
        // The backend's default data file holds a files object mapping each file name to its
        // served text.
        String json = new String(Files.readAllBytes(BackendServer.DEFAULT_DATA.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("files").get(name).getAsString();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** The VPN service the app starts (MainActivity also starts the music player's). */
    static Intent waitForVpnService(Application app) throws Exception {
        Intent[] vpn = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains started services only until the VPN one is found; the ones before it are
            // consumed and dropped, and later ones stay queued.
            while (vpn[0] == null && (next = shadowOf(app).getNextStartedService()) != null) {
                if (ACVpnService.class.getName().equals(next.getComponent().getClassName())) {
                    vpn[0] = next;
                }
            }
            return vpn[0] != null;
        });
        return vpn[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // About 30 s of real time; each pass advances the looper clock by 50 ms and sleeps 20 ms
        // so other threads can run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Checked only after the condition fails, so a condition that turns true at the
            // deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
