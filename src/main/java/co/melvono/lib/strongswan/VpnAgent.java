package co.melvono.lib.strongswan;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that turns VPN status broadcasts and byte counts into VpnListener
 * callbacks. Each posted task reads mSelectedServer when it runs, not when the event arrived.
 */
public class VpnAgent implements VpnRevokeListener, VpnStatus.ByteCountListener {
    public static final String TAG = "VpnAgent";

    /**
     * volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile VpnAgent sInstance;

    /**
     * 记录最新ping值
     */
    public static volatile String vpn_ping = "";
    /**
     * Application Context
     */
    private Context mContext;
    /**
     * 主线程Handler
     */
    private Handler mHandler;
    /**
     * 选取的服务器(或者是当前链接的服务器)
     */
    private VpnServer mSelectedServer;
    /**
     * vpn状态广播接收器
     */
    private ConnectReceiver mConnectReceiver;

    /**
     * In milliseconds: 10 * 1000 = 10 seconds between a disconnect and stopping an idle service.
     */
    private final static int DELAY_TO_SHUTDOWN_VPN_SERVICE = 10 * 1000;

    /**
     * Stops ACVpnService only if an instance exists and it has not connected again during the
     * delay.
     */
    private Runnable shutdownServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (ACVpnService.getInstance() == null) {
                return;
            }

            if (!ACVpnService.isConnected()) {
                mContext.stopService(new Intent(mContext, ACVpnService.class));
            }
        }
    };

    /**
     * VpnAgent初始化
     *
     * @param context
     */
    private VpnAgent(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        mContext = context.getApplicationContext();
        // Status callbacks are posted through this handler, so they run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());

        // 设置Vpn广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VpnHelper.getActivateStatusAction(mContext)); // openvpn_activate
        intentFilter.addAction(VpnHelper.getReplaceValidServerAction(mContext)); // replace_valid_server

        // 注册流量变化监听
        VpnStatus.addByteCountListener(this);
    }

    /**
     * 单例模式初始化VpnAgent
     *
     * @param context
     */
    public static void init(Context context) {
        // Only the first call creates the instance; later calls ignore their context.
        if (sInstance == null) {
            synchronized (VpnAgent.class) {
                if (sInstance == null) {
                    sInstance = new VpnAgent(context);
                }
            }
        }
    }

    /**
     * 单例模式获取VpnAgent实例
     *
     * @param context
     * @return VpnAgent
     */
    public static VpnAgent getInstance(Context context) {
        // Creates the instance on first use, so this never returns null for a non-null context.
        init(context);
        return sInstance;
    }

    public VpnServer getSelectedServer() {
        return mSelectedServer;
    }

    public void setSelectedServer(VpnServer server) {
        mSelectedServer = server;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets one call per event.
     */
    public void addVpnListener(VpnListener l) {
        if (l == null)
            return;
        synchronized (mVpnListeners) {
            if (!mVpnListeners.contains(l)) {
                mVpnListeners.add(l);
            }
        }
    }

    public void removeVpnListener(VpnListener l) {
        if (l == null)
            return;
        synchronized (mVpnListeners) {
            mVpnListeners.remove(l);
        }
    }

    /**
     * Guarded by its own monitor. Callbacks walk a snapshot, so a listener may add or remove
     * listeners during a callback.
     */
    private final List<VpnListener> mVpnListeners = new ArrayList<>();

    /**
     * Returns a snapshot array, or null when no listener is registered; every caller checks for
     * null.
     */
    private Object[] collectVpnListeners() {
        synchronized (mVpnListeners) {
            if (mVpnListeners.size() > 0) {
                return mVpnListeners.toArray();
            }
            return null;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        isConnected();
        // onDisconnected is not sent from here; listeners hear of it only through the DISCONNECTED
        // status broadcast handled by ConnectReceiver.
        ACVpnService.stopVpn(false);
    }

    /**
     * 是否连接
     */
    public boolean isConnected() {
        return ACVpnService.isConnected();
    }

    public boolean isConnecting() {
        return ACVpnService.isConnecting();
    }

    /**
     * 设置VpnService的配置Intent
     */
    public void setConfigIntent(PendingIntent pending) {
        ACVpnService.setConfigIntent(pending);
    }


    public void setVpnName(String name) {
        this.vpnName = name;
    }

    public String getVpnName() {
        return vpnName;
    }

    private String vpnName;


    /**
     * 连接
     *
     * @param exceptionWhenStartVpnFail 启动失败是否抛出异常
     */
    public void connect(boolean exceptionWhenStartVpnFail) {
        // 注册vpn状态广播
        if (mConnectReceiver == null) {
            // Created on the first connect and reused by every later connect.
            mConnectReceiver = new ConnectReceiver();
            String action = VpnHelper.getVpnStatusBroadcastAction(mContext);
            IntentFilter filter = new IntentFilter(action);
            // From Android 14 an app's own receiver must say it is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mConnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mConnectReceiver, filter);
            }
        }
        // 需要认证
        try {
            // A non-null intent means the user has not granted VPN permission yet; listeners get
            // onAuth and nothing is started. If prepare throws, listeners get error 4 with a null
            // message.
            if (VpnService.prepare(mContext) != null) {
                mHandler.post(new AuthRunnable());
                return;
            }
        } catch (Throwable e) {
            // 系统拒绝VPN链接
            mHandler.post(new ErrorRunnable(4));
            return;
        }
        // 启动VpnService
        try {
            // onConnecting is posted only when startVpnService reports success.
            if (startVpnService(false)) {
                mHandler.post(new ConnectingRunnable());
            }
        } catch (IllegalStateException ex) {
            // With the flag off, an IllegalStateException from startService, such as starting a
            // service while in the background, is dropped and the VPN is stopped instead.
            if (exceptionWhenStartVpnFail) {
                throw ex;
            } else {
                disconnect();
            }
        }
    }

    /**
     * 启动VpnService
     *
     * @param isReconnect
     * @return 是否视为启动成功
     */
    private boolean startVpnService(boolean isReconnect) {
        try {
            // mSelectedServer may be null here; it travels as a Serializable extra.
            Intent intent = new Intent(mContext, ACVpnService.class);
            // 传递选择服务器
            intent.putExtra("EXTRA_KEY_SERVER_ADDRESS", mSelectedServer);
            // 启动VpnService
            mContext.startService(intent);
            return true;
        } catch (Throwable e) {
            // IndexOutOfBoundsException counts as a successful start; IllegalStateException goes
            // back to connect; any other failure returns false.
            if (e instanceof IndexOutOfBoundsException) {
                return true;
            } else if (e instanceof IllegalStateException) {
                throw e;
            } else {
                return false;
            }
        }
    }


    @Override
    public void vpnRevoke() {
        // Re-posted so onRevoke runs on the main thread like the other status callbacks.
        mHandler.post(new RevokeRunnable());
    }


    // RevokeRunnable
    private class RevokeRunnable implements Runnable {
        @Override
        public void run() {
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    listener.onRevoke(mSelectedServer);
                }
            }
        }
    }

    // DisconnectedRunnable
    private class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    listener.onDisconnected(mSelectedServer);
                }
            }
        }
    }

    // ConnectedRunnable
    private class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    listener.onConnected(mSelectedServer);
                }
            }
        }
    }

    // PreConnectedRunnable
    private class PreConnectedRunnable implements Runnable {
        @Override
        public void run() {
            // The largest delay any listener asks for wins. Replies of 0, 300 and 1000 give a 1000
            // ms wait, after which this same runnable asks every listener again.
            long delay = 0;
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null && vpnListeners.length > 0) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    long preDelay = listener.onPreConnected(mSelectedServer);
                    if (preDelay > delay) {
                        delay = preDelay;
                    }
                }
            }
            // onConnected is posted only once every listener returns 0 or less, or none is
            // registered.
            if (delay == 0) {
                mHandler.post(new ConnectedRunnable());
            } else {
                mHandler.postDelayed(this, delay);
            }
        }
    }

    // ConnectingRunnable
    private class ConnectingRunnable implements Runnable {
        @Override
        public void run() {
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    // onConnecting is skipped while no server is selected.
                    if (mSelectedServer != null) {
                        listener.onConnecting(mSelectedServer);
                    }
                }
            }
        }
    }

    // AuthRunnable
    private class AuthRunnable implements Runnable {
        @Override
        public void run() {
            // Checked again on the main thread; if permission was granted in the meantime, the
            // intent is null and no onAuth is sent.
            Intent intent = ACVpnService.prepare(mContext);
            if (intent != null) {
                Object[] vpnListeners = collectVpnListeners();
                if (vpnListeners != null) {
                    for (Object l : vpnListeners) {
                        VpnListener listener = (VpnListener) l;
                        listener.onAuth(intent);
                    }
                }
            }
        }
    }

    // ErrorRunnable
    private class ErrorRunnable implements Runnable {
        /**
         * Left null by the one-argument constructor, so listeners get a null message.
         */
        private int error;

        ErrorRunnable(int e) {
            error = e;
        }

        private String error_str;

        ErrorRunnable(int e,String msg) {
            error = e;
            error_str = msg;
        }

        @Override
        public void run() {
            Object[] vpnListeners = collectVpnListeners();
            if (vpnListeners != null) {
                for (Object l : vpnListeners) {
                    VpnListener listener = (VpnListener) l;
                    listener.onError(error, error_str, mSelectedServer);
                }
            }
        }
    }

    /**
     * connStatus keeps the last status seen; connStartTime is set when STARTING or RECONNECTING
     * arrives.
     */
    private class ConnectReceiver extends BroadcastReceiver {
        // 记录连接时间(System.currentTimeMillis()
        private long connStartTime = 0;

        // 记录真实的连接状态
        private int connStatus = VpnStatus.DISCONNECTED; // 0

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra reads as DISCONNECTED. STARTED, CONNECTING and the other
            // unlisted values are ignored.
            int valid_status = intent.getIntExtra("status", VpnStatus.DISCONNECTED);
            String un_valid = intent.getStringExtra("error"); // VPN 错误信息
            if (valid_status == VpnStatus.STARTING) {
                connStatus = VpnStatus.STARTING;
                connStartTime = System.currentTimeMillis();
            } else if (valid_status == VpnStatus.CONNECTED) {
                connectSucImpl(); // success
            } else if (valid_status == VpnStatus.DISCONNECTED) {
                disconnectedImpl(context);
            } else if(valid_status == VpnStatus.ERROR_CHARON){
                // The status code itself, ERROR_CHARON (11), is passed on as the error code, with
                // the "error" extra as the message.
                erroconnectedImpl(valid_status, un_valid);
            }else if (valid_status == VpnStatus.RECONNECTING) {
                connStatus = VpnStatus.RECONNECTING;
                connStartTime = System.currentTimeMillis();
                Object[] vpnListeners = collectVpnListeners();
                if (vpnListeners != null) {
                    for (Object l : vpnListeners) {
                        VpnListener listener = (VpnListener) l;
                        listener.onReconnect(); // reconnect
                    }
                }
            }
        }

        private void connectSucImpl() {
            if (connStatus != VpnStatus.CONNECTED) {
                connStatus = VpnStatus.CONNECTED;
            }

            // Posted on every CONNECTED broadcast, so repeated broadcasts give repeated
            // onConnected calls.
            mHandler.post(new ConnectedRunnable());
        }


        private void erroconnectedImpl(int valid_status, String un_valid) {
            connStatus = VpnStatus.ERROR_CHARON;
            mHandler.post(new ErrorRunnable(valid_status,un_valid));
        }

        private void disconnectedImpl(Context context) {
            connStatus = VpnStatus.DISCONNECTED;
            mHandler.post(new DisconnectedRunnable());

            // 延时关闭vpnService
            mHandler.removeCallbacks(shutdownServiceRunnable);
            // The pending shutdown is cancelled just before, so repeated disconnects restart one
            // 10-second countdown instead of stacking several.
            mHandler.postDelayed(shutdownServiceRunnable, DELAY_TO_SHUTDOWN_VPN_SERVICE);
        }

    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Runs on the caller's thread, not the main thread. It also runs once during construction,
        // when the listener list is still empty, so nothing is delivered then.
        Object[] vpnListeners = collectVpnListeners();
        if (vpnListeners != null) {
            for (Object l : vpnListeners) {
                VpnListener listener = (VpnListener) l;
                listener.updateByteCount(in, out, diffIn, diffOut);
            }
        }
    }

}
