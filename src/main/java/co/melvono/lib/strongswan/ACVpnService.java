package co.melvono.lib.strongswan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import org.strongswan.android.logic.CharonEngine;

/**
 * The library's VpnService. It takes the VpnServer from the "EXTRA_KEY_SERVER_ADDRESS" extra,
 * drives the charon engine with it, and reports each state as the VpnHelper status broadcast
 * ("status" int from VpnStatus, "error" message for ERROR_CHARON) that VpnAgent listens to, with
 * the status notification beside it.
 */
public class ACVpnService extends VpnService implements CharonEngine.StatusListener {

    private static volatile ACVpnService sInstance;
    private static volatile int sStatus = VpnStatus.DISCONNECTED;
    private static volatile PendingIntent sConfigIntent;

    private CharonEngine charon;
    private VpnServer server;

    public static ACVpnService getInstance() {
        return sInstance;
    }

    public static boolean isConnected() {
        return sStatus == VpnStatus.CONNECTED;
    }

    /**
     * True from the start of a connection until it is up, and while it reconnects.
     */
    public static boolean isConnecting() {
        switch (sStatus) {
            case VpnStatus.STARTING:
            case VpnStatus.STARTED:
            case VpnStatus.CONNECTING:
            case VpnStatus.AUTHENTICATING:
            case VpnStatus.AUTHENTICATED:
            case VpnStatus.SETTING:
            case VpnStatus.RECONNECTING:
            case VpnStatus.WAIT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The activity the system's VPN settings open for this connection.
     */
    public static void setConfigIntent(PendingIntent pending) {
        sConfigIntent = pending;
    }

    /**
     * Takes the tunnel down and broadcasts DISCONNECTED. The service itself stays until
     * stopService is true or VpnAgent stops it after its delay.
     */
    public static void stopVpn(boolean stopService) {
        ACVpnService service = sInstance;
        if (service == null) {
            return;
        }
        service.stopTunnel(true);
        if (stopService) {
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // the channel VpnNotificationHelper posts the status on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel("App-Name", "VPN", NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnServer requested = intent == null ? null : (VpnServer) intent.getSerializableExtra("EXTRA_KEY_SERVER_ADDRESS");
        if (requested == null) {
            stopTunnel(true);
            return START_NOT_STICKY;
        }
        // A new server replaces any running connection.
        stopTunnel(false);
        server = requested;
        setStatus(VpnStatus.STARTING, null);
        charon = new CharonEngine();
        if (!charon.initializeCharon(this, getCacheDir().getAbsolutePath() + "/charon.log", getFilesDir().getAbsolutePath())) {
            charon = null;
            setStatus(VpnStatus.ERROR_CHARON, VpnStatus.CHARON_ERROR_MSG_GENERIC_ERROR);
            return START_NOT_STICKY;
        }
        setStatus(VpnStatus.CONNECTING, null);
        charon.initiate(server.host, server.port, server.eapUser, server.eapPassword);
        return START_NOT_STICKY;
    }

    /**
     * The engine's report, mapped to the library's states.
     */
    @Override
    public void updateStatus(int status) {
        switch (status) {
            case CharonEngine.STATE_CHILD_SA_UP:
                setStatus(VpnStatus.CONNECTED, null);
                break;
            case CharonEngine.STATE_CHILD_SA_DOWN:
                // charon re-establishes a lost CHILD_SA by itself
                setStatus(VpnStatus.RECONNECTING, null);
                break;
            case CharonEngine.STATE_AUTH_ERROR:
                fail(VpnStatus.CHARON_ERROR_MSG_AUTH_ERROR);
                break;
            case CharonEngine.STATE_PEER_AUTH_ERROR:
                fail(VpnStatus.CHARON_ERROR_MSG_PEER_AUTH_ERROR);
                break;
            case CharonEngine.STATE_LOOKUP_ERROR:
                fail(VpnStatus.CHARON_ERROR_MSG_LOOKUP_ERROR);
                break;
            case CharonEngine.STATE_UNREACHABLE_ERROR:
                fail(VpnStatus.CHARON_ERROR_MSG_UNREACHABLE_ERROR);
                break;
            case CharonEngine.STATE_CERTIFICATE_UNAVAILABLE:
                fail(VpnStatus.CHARON_ERROR_MSG_CERTIFICATE_UNAVAILABLE_ERROR);
                break;
            default:
                fail(VpnStatus.CHARON_ERROR_MSG_GENERIC_ERROR);
                break;
        }
    }

    /**
     * A failed connection is reported once as ERROR_CHARON, then dropped without a DISCONNECTED
     * report.
     */
    private void fail(String message) {
        setStatus(VpnStatus.ERROR_CHARON, message);
        stopTunnel(false);
    }

    private void stopTunnel(boolean report) {
        CharonEngine engine = charon;
        charon = null;
        if (engine != null) {
            engine.deinitializeCharon();
        }
        if (report) {
            setStatus(VpnStatus.DISCONNECTED, null);
        } else {
            sStatus = VpnStatus.DISCONNECTED;
        }
    }

    private void setStatus(int status, String error) {
        sStatus = status;
        Intent intent = new Intent(VpnHelper.getVpnStatusBroadcastAction(this));
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        if (error != null) {
            intent.putExtra("error", error);
        }
        sendBroadcast(intent);
        if (status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR_CHARON) {
            stopForeground(true);
            VpnNotificationHelper.clearNotification(this);
        } else {
            VpnNotificationHelper.showNotification(this, status);
        }
    }

    /**
     * The user or another VPN app took the VPN away.
     */
    @Override
    public void onRevoke() {
        VpnAgent.getInstance(this).vpnRevoke();
        stopTunnel(true);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        if (charon != null) {
            stopTunnel(true);
        }
        sInstance = null;
        super.onDestroy();
    }
}
