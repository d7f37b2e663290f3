package co.melvono.lib.strongswan;

/**
 * VpnService 被撤销时回调
 */
public interface VpnRevokeListener {
    /**
     * VpnAgent implements this and re-posts it to listeners as onRevoke on the main thread.
     */
    void vpnRevoke();
}
