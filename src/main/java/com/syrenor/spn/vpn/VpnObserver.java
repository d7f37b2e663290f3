/*
 * Lists the callbacks that observers receive over a VPN connection's life: preparation, auth,
 * connecting, connected, revoke, disconnect, errors, reconnects, retries and traffic byte counts.
 * VpnLayout implements them and registers through VpnManager.
 */
package com.syrenor.spn.vpn;

import android.content.Intent;

import co.melvono.lib.strongswan.VpnServer;

public interface VpnObserver {
    void onAuth(Intent intent);

    void onConnecting(VpnServer server);

    void onPrepared();

    long onPreConnected(VpnServer server);

    void onConnected(VpnServer server);

    void onRevoke(VpnServer server);

    void onDisconnected(VpnServer server);

    /**
     * Each direction is given twice: once as the inBytes and outBytes pair and once as the running
     * totals.
     */
    void updateByteCount(long inBytes, long outBytes, long totalInBytes, long totalOutBytes);

    void onError(int error, String message, VpnServer server);

    void onReconnect();

    boolean tryNextPort(int port, String message);

    boolean tryNextServer(VpnServer server);
}
