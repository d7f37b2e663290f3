package co.melvono.lib.strongswan;

import android.content.Intent;

/**
 * Callbacks from VpnAgent. Status callbacks arrive on the main thread; updateByteCount arrives on
 * the reporting thread. A server argument is null when none is selected. A positive return from
 * onPreConnected delays onConnected, and every listener is then asked again.
 */
public interface VpnListener {
    /**
     * 需要用户授权VPN
     * @param intent
     */
    public void onAuth(Intent intent);

    /**
     * VPN准备完成
     */
    public void onPrepared();

    /**
     * 当前服务器连接失败，是否尝试下一个服务器
     * @param currentFailServer
     */
    public boolean tryNextServer(VpnServer currentFailServer);

    /**
     * 失败后是否尝试下一个Port
     * @param currentFailPort
     * @param lastErrorSubCode
     */
    public boolean tryNextPort(int currentFailPort, String lastErrorSubCode);

    /**
     * 正在进行连接
     */
    public void onConnecting(VpnServer server);

    /**
     * 连接成功前回调
     * @return 延迟毫秒数
     */
    public long onPreConnected(VpnServer mVpnServer);

    /**
     * 链接成功,比如通知VpnActivity，改变按钮状态
     * @param server
     */
    public void onConnected(VpnServer server);

    /**
     * VPN权限被撤销
     * @param server
     */
    public void onRevoke(VpnServer server);

    /**
     * 链接断开
     * @param server
     */
    public void onDisconnected(VpnServer server);

    /**
     * 链接错误
     * @param e
     * @param server
     * @param erro_msg
     */
    void onError(int e, String erro_msg, VpnServer server);

    /**
     *  返回链接数据大小，以供显示操作
     * @param inBytes
     * @param outBytes
     * @param diffIn
     * @param diffOut
     */
    public void updateByteCount(long inBytes, long outBytes, long diffIn, long diffOut);

    /**
     * 断线重连
     */
    public void onReconnect();
}
