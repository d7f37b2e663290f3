// Stand-in for strongSwan's native charon IKEv2 daemon (libcharon through libandroidbridge), which
// cannot run here. Plain: it keeps no tunnel and reports the states the native bridge reports to
// its VpnService: an initiate with a gateway brings the CHILD_SA up, one without a gateway fails
// the DNS lookup; deinitializing drops the tunnel without a report, as the daemon's shutdown does.
package org.strongswan.android.logic;

import android.text.TextUtils;

public final class CharonEngine {
    /** Receives the bridge's status codes, as CharonVpnService.updateStatus does. */
    public interface StatusListener {
        void updateStatus(int status);
    }

    public static final int STATE_CHILD_SA_UP = 1;
    public static final int STATE_CHILD_SA_DOWN = 2;
    public static final int STATE_AUTH_ERROR = 3;
    public static final int STATE_PEER_AUTH_ERROR = 4;
    public static final int STATE_LOOKUP_ERROR = 5;
    public static final int STATE_UNREACHABLE_ERROR = 6;
    public static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    public static final int STATE_GENERIC_ERROR = 8;

    private StatusListener listener;

    public boolean initializeCharon(StatusListener listener, String logfile, String appdir) {
        this.listener = listener;
        return true;
    }

    public void initiate(String gateway, int port, String user, String password) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(gateway)) {
            listener.updateStatus(STATE_LOOKUP_ERROR);
            return;
        }
        listener.updateStatus(STATE_CHILD_SA_UP);
    }

    public void deinitializeCharon() {
        listener = null;
    }
}
