/*
 * Drives the VPN agent singleton under Robolectric: each test selects a server, asks the agent to
 * connect, then builds and starts the service the agent requested so the connection can run, while
 * a listener records callbacks as strings whose order the tests compare. setUp clears the static
 * singleton before getting a fresh instance, registers the recorder and sets the VPN prepare
 * result to null so the permission counts as granted. tearDown destroys any service a test built
 * and resets the static singleton and the service's static status, so one test's state cannot leak
 * into the next.
 */
package co.melvono.lib.strongswan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnAgentTest {
    private Application app;
    private VpnAgent agent;
    /**
     * Callback log the Recorder appends to; tests compare its toString(), so entries must arrive
     * in the expected order with exact text.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set only once startRequestedService has built the service; it stays null if a test fails
     * before that, which is why tearDown checks it.
     */
    private ServiceController<ACVpnService> service;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance first makes getInstance build a new agent bound to this
        // test's Application rather than return one an earlier test left.
        resetStatic(VpnAgent.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        agent = VpnAgent.getInstance(app);
        agent.addVpnListener(new Recorder());
        // the user has granted the VPN permission
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        resetStatic(VpnAgent.class, "sInstance", null);
        // The service status is static and outlives the service instance, so it is put back to
        // DISCONNECTED for the next test.
        resetStatic(ACVpnService.class, "sStatus", VpnStatus.DISCONNECTED);
    }

    @Test
    public void connectThenDisconnectThroughTheService() {
        VpnServer server = new VpnServer();
        server.host = "vpn1.service.example";
        agent.setSelectedServer(server);

        // The agent only requests the service here; startRequestedService turns that recorded
        // request into a running service.
        agent.connect(false);
        startRequestedService();

        assertTrue(agent.isConnected());
        // Both callbacks must come, in this order, each carrying the selected host.
        assertEquals("[connecting vpn1.service.example, connected vpn1.service.example]", events.toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("connected", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        events.clear();
        agent.disconnect();
        // Idling the main looper runs the work the disconnect posted before the state and
        // callbacks are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agent.isConnected());
        assertEquals("[disconnected vpn1.service.example]", events.toString());
        assertEquals(0, shadowOf(notifications).size());

        // the idle service is stopped 10 s after the disconnect
        assertNull(shadowOf(app).getNextStoppedService());
        // Advancing the looper clock by 10 s runs the delayed stop; the check just above shows no
        // stop was recorded before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(ACVpnService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aServerThatCannotBeResolvedReportsTheEngineError() {
        // A server with no host set: the connecting entry prints an empty host after the space,
        // and the error callback must deliver exactly the code and message asserted below.
        agent.setSelectedServer(new VpnServer());

        agent.connect(false);
        startRequestedService();

        assertFalse(agent.isConnected());
        // The service must not stay in a connecting state once the error is reported.
        assertFalse(ACVpnService.isConnecting());
        assertEquals("[connecting , error 11 lookup_error]", events.toString());
    }

    private void startRequestedService() {
        // Runs posted main-thread work so the agent's start request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACVpnService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // requested intent and given onCreate and onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a static field by reflection; the null target works only for static fields, so name
     * must be a static member of cls.
     */
    private static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Turns the callbacks the tests check into strings in events; the retry hooks answer false,
     * onPreConnected answers 0, and the remaining hooks do nothing.
     */
    private class Recorder implements VpnListener {
        @Override
        public void onAuth(Intent intent) {
            events.add("auth");
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public boolean tryNextServer(VpnServer currentFailServer) {
            return false;
        }

        @Override
        public boolean tryNextPort(int currentFailPort, String lastErrorSubCode) {
            return false;
        }

        @Override
        public void onConnecting(VpnServer server) {
            events.add("connecting " + server.host);
        }

        @Override
        public long onPreConnected(VpnServer mVpnServer) {
            return 0;
        }

        @Override
        public void onConnected(VpnServer server) {
            events.add("connected " + server.host);
        }

        @Override
        public void onRevoke(VpnServer server) {
            events.add("revoke");
        }

        @Override
        public void onDisconnected(VpnServer server) {
            events.add("disconnected " + server.host);
        }

        @Override
        public void onError(int e, String erro_msg, VpnServer server) {
            events.add("error " + e + " " + erro_msg);
        }

        @Override
        public void updateByteCount(long inBytes, long outBytes, long diffIn, long diffOut) {
        }

        @Override
        public void onReconnect() {
        }
    }
}
