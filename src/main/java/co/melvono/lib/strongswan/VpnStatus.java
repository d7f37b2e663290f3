package co.melvono.lib.strongswan;

import java.util.Vector;

/**
 * Vpn链接状态常量及流量统计
 */
public class VpnStatus {

    /**
     * 监听状态
     * @param in 接收流量字节数
     * @param out 发送流量字节数
     * @param diffIn 接收流量差值字节数
     * @param diffOut 发送流量差值字节数
     */
    public interface ByteCountListener {
        /**
         * diffIn and diffOut are never negative.
         */
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static final String CHARON_ERROR_MSG_AUTH_ERROR = "auth_error";
    public static final String CHARON_ERROR_MSG_GENERIC_ERROR = "generic_error";
    public static final String CHARON_ERROR_MSG_PEER_AUTH_ERROR = "peer_auth_error";
    public static final String CHARON_ERROR_MSG_CERTIFICATE_UNAVAILABLE_ERROR = "certificate_unavailable";
    public static final String CHARON_ERROR_MSG_LOOKUP_ERROR = "lookup_error";
    public static final String CHARON_ERROR_MSG_UNREACHABLE_ERROR = "unreachable_error";



    /**
     *  vpn连接断开
     */
    public static final int DISCONNECTED = 0;

    /**
     *  vpn连接开始
     */
    public static final int STARTING = 2;

    /**
     *  vpn连接启动
     */
    public static final int STARTED = 3;

    /**
     *  vpn连接中
     */
    public static final int CONNECTING = 4;

    /**
     *  认证中
     */
    public static final int AUTHENTICATING = 5;

    /**
     *  认证成功
     */
    public static final int AUTHENTICATED = 6;

    /**
     *  参数设置中
     */
    public static final int SETTING = 7;

    /**
     *  vpn已连接
     */
    public static final int CONNECTED = 8;

    /**
     *  vpn重新连接中
     */
    public static final int RECONNECTING = 9;


    /**
     * vpn 等待状态
     */
    public static final int WAIT = 10;


    /**
     * ERROR_CHARON
     */
    public static final int ERROR_CHARON = 11;

    /**
     * Holds {in, out, diffIn, diffOut} from the last update and is replayed to each new listener.
     */
    private static long[] sLastByteCount = new long[]{0, 0, 0, 0};
    private static Vector<ByteCountListener> byteCountListener = new Vector<>();

    /**
     * 添加监听
     * @param listener
     */
    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListener.contains(listener)) {
            // A new listener first receives the last known counts, then is added. Listeners
            // already present are ignored.
            listener.updateByteCount(sLastByteCount[0], sLastByteCount[1], sLastByteCount[2], sLastByteCount[3]);
            byteCountListener.add(listener);
        }
    }

    /**
     * 移除监听
     * @param listener
     */
    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListener.remove(listener);
    }

    /**
     * 数据流量差算
     * @param in
     * @param out
     */
    public static synchronized void updateByteCount(long in, long out) {
        // 接收流量字节差值
        long diffIn = Math.max(0, in - sLastByteCount[0]);
        // 发送流量字节差值
        long diffOut = Math.max(0, out - sLastByteCount[1]);
        sLastByteCount[2] = diffIn;
        sLastByteCount[3] = diffOut;
        // Deltas are clamped at 0. If the last in was 5000, a new 7000 gives diffIn 2000; a
        // counter reset to 100 gives diffIn 0 and makes 100 the new baseline.
        sLastByteCount = new long[]{in, out, diffIn, diffOut};
        // Listeners run on the caller's thread while the class lock is held, so a slow listener
        // blocks add, remove and later updates.
        for (ByteCountListener bcl : byteCountListener) {
            bcl.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
