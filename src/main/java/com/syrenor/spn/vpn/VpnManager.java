/*
 * Keeps a list of VPN nodes parsed from a backend response, picks one, and turns it into a
 * VpnServer that VpnAgent connects to. It then forwards agent events to every registered observer.
 * Data moves in this order: fetchServerInfo or fetchAndConnect hands a GsonRequestCallback to the
 * ResultCallback from Registry. The callback's onResponse feeds setInfo, which rebuilds
 * serverList. pickServer chooses a node, setCurrentServer records it in static fields and Prefs,
 * and startVpn or connect configure VpnAgent and start it. A private ConnectListener on the agent
 * retries a dropped settings connection at most twice, until the next onConnecting resets its
 * counter.
 */
package com.syrenor.spn.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.melvono.lib.strongswan.ACVpnService;
import co.melvono.lib.strongswan.VpnAgent;
import co.melvono.lib.strongswan.VpnListener;
import co.melvono.lib.strongswan.VpnServer;

import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.common.unit.Registry;
import com.common.unit.ResultCallback;
import com.common.unit.net.GsonRequestCallback;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ToastUtil;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.UidProvider;

/**
 * Process-wide singleton that keeps the server list, picks a node, drives VpnAgent and passes
 * every VPN lifecycle event on to the registered VpnObserver observers. The static fields hold
 * the current and auto selection for the whole process.
 */
public class VpnManager {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static VpnManager instance;

    public static VpnInfo currentServer; // 当前连接的vpn server
    /**
     * Node chosen while isAutoLink was set. Only setCurrentServer writes it here.
     */
    public static VpnInfo autoLinkServer;
    public static String currentHost ;
    /**
     * Host of the auto-mode node. selectBestServer prefers the node with this hostIp, and resets
     * it to "" when given an empty list.
     */
    public static String autoLinkIp;
    /**
     * When true, the agent's VPN name becomes "auto" instead of the city, and setCurrentServer
     * also records the node as the auto node.
     */
    public static boolean isAutoLink;

    /**
     * Serves retryConnect as both the Context and the splash class for startVpn. It is volatile
     * because it is set and read from different callbacks.
     */
    private volatile Activity activity;
    private ConnectListener connectListener;

    /**
     * 最后使用的vpn key
     */
    public final String usedVpnKey = "key_usered_vpn";

    /**
     * Prefs key holding the hostIp of the last chosen or connected node. setCurrentServer and
     * onConnected write it, and pickServer reads it in manual mode.
     */
    public final String vpnLineKey = "key_vpn_line";

    /**
     * The GuardedHandler carries the delayed retries that ConnectListener posts.
     */
    public VpnManager() {
        connecting = false;
        this.observers = new ConcurrentHashMap<VpnObserver, String>();
        this.handler = new GuardedHandler(true);
    }

    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }
    /**
     * 选择节点：优先返回与 autoLinkIp 相同的节点，否则返回第一个 loadRatio 不大于 0 的节点，
     * 否则返回 loadRatio 最大的节点
     *
     * @param smarts：后端返回的所有可连接的节点
     * @return 选中的节点，列表为空时返回 null
     */
    public static VpnInfo selectBestServer(List<VpnInfo> smarts) {

        // A null or empty list resets autoLinkIp to "" and returns null. Otherwise a node whose
        // hostIp equals autoLinkIp is returned before any load comparison.
        if (smarts != null && smarts.size() > 0) {

            for(VpnInfo info :smarts){
                if(info.hostIp.equals(VpnManager.autoLinkIp)){

                    return info;
                }
            }
            // Starting from the first node, this loop keeps the highest loadRatio seen but returns
            // at once on the first node at or below 0. For example, loads 3, 7, 5 give the 7 node,
            // while loads 3, 0, 5 give the 0 node.
            VpnInfo bestServer = smarts.get(0);
            for (VpnInfo smart : smarts) {
                // bestServer is null only when the first element is null; it then takes the first
                // non-null node that follows.
                if (bestServer == null) {
                    bestServer = smart;
                }
                if (smart == null)
                    continue;
                if (smart.loadRatio <= 0) {
                    return smart;
                }
                if (bestServer.loadRatio < smart.loadRatio) {
                    bestServer = smart;
                }
            }

            if (bestServer != null) {
                return bestServer;
            }
        } else {
            VpnManager.autoLinkIp = "";
        }
        return null;
    }

    /**
     * Precondition: info is non-null. The hostIp is saved under vpnLineKey so manual mode in
     * pickServer can find the node again. In auto mode the node also becomes autoLinkServer/autoLinkIp
     * and the VPN is named "auto" instead of by city.
     */
    private void setCurrentServer(VpnInfo info) {
        VpnManager.currentServer = info;
        VpnManager.currentHost = info.hostIp;
        Prefs.putString(vpnLineKey, info.hostIp);
        String vpnName = info.city;
        if(VpnManager.isAutoLink){
            VpnManager.autoLinkServer = info;
            VpnManager.autoLinkIp = info.hostIp;
            vpnName = "auto";
        }

        VpnAgent.getInstance(BaseApplication.getInstance()).setVpnName(vpnName);

    }


    /**
     * Must be true both for ConnectListener to schedule a retry on disconnect and for retryConnect
     * to start one.
     */
    public boolean autoReconnect = false;

    /**
     * Connects to the given node instead of asking pickServer. With onlySetting true it only
     * records the node through setCurrentServer and never touches VpnAgent.
     */
    public void startVpn(final Context cxt, Class<?> splashCls, final VpnInfo item,
                         final boolean isDefautretry, final boolean isTwoRetryConnect, boolean onlySetting) {
        DebugConfig.trace("201215r-VpnManager-startVpn-01 onlySetting："+onlySetting);
        // Clears the flag that disconnect sets, so isManualDisconnect reports false for this new
        // attempt.
        manualDisconnect = false;
        if(!isDefautretry){

            // A non-retry attempt advances the rotation index that pickServer uses in auto mode.
            // Retries keep the same position.
            index++;
        }

        setCurrentServer(item);
        if(onlySetting){
            return;
        }
        // The intent opens when the agent's config PendingIntent fires. FLAG_ACTIVITY_NEW_TASK is
        // required because cxt need not be an Activity.
        final Intent intent = new Intent(cxt, splashCls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VpnServer vpnServer = new VpnServer();
        // Marks this as a settings connection. ConnectListener copies the flag on onConnecting,
        // and only such connections are retried after a disconnect.
        vpnServer.isSetting = true;
        vpnServer.host = item.hostIp;
        vpnServer.eapUser = item.eapUser;
        vpnServer.eapPassword = item.eapPassword;
        vpnServer.account = item.account;
        vpnServer.password = item.password;
        vpnServer.country = item.country;
        vpnServer.city = item.city;
        vpnServer.isTwoRetryConnect = isTwoRetryConnect;
        vpnServer.isDefautretry = isDefautretry;
        // sort holds the port. A non-numeric or empty sort leaves the port at the VpnServer
        // default.
        try {
            vpnServer.port = Integer.parseInt(item.sort);
        } catch (Exception e) {

        }
        vpnServer.diviceid = UidProvider.getUid(BaseApplication.getInstance());
        vpnServer.uid = "abc@mail.example";
        VpnAgent.getInstance(cxt).setSelectedServer(vpnServer);
        String vpnName =  item.city;
        if(VpnManager.isAutoLink){
            vpnName = "auto";
        }
        VpnAgent.getInstance(cxt).setVpnName(vpnName);
        VpnAgent.getInstance(cxt).setConfigIntent(PendingIntent.getActivity(cxt, 0, intent, 0));

        VpnAgent.getInstance(cxt).connect(false);
        DebugConfig.trace("201215r-VpnManager-startVpn-99");

    }

    public volatile boolean connecting;
    public boolean manualDisconnect = false;
    /**
     * Turned off by the home screen while it is in the background.
     */
    public boolean needRetry;
    public boolean needReconnect;

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isManualDisconnect() {
        return manualDisconnect;
    }
    public boolean connectRequested = false;
    public boolean disconnectRequested = false;

    /**
     * Connects to the node from pickServer, and fetches the list first when no node is available
     * locally. It returns early, after index may already have advanced, when the agent is
     * connected or no splash class is given.
     */
    public void connect(final Context cxt, Class<?> splashCls, final boolean isDefautretry, final boolean isTwoRetryConnect) {
        manualDisconnect = false;
        if(!isDefautretry){

            index++;
        }
        // An existing connection is kept, so repeated calls do not restart the tunnel.
        boolean isConnected = VpnAgent.getInstance(cxt).isConnected();
        if (isConnected) {
            return;
        }
        if (splashCls == null) {
            // 没有传入类时，不连接 VPN 服务器
            return;
        }
        final Intent intent = new Intent(cxt, splashCls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VpnServer vpnServer = new VpnServer();
        // When a node can be picked locally, it is used without any network request.
        if (serverList != null && serverList.size() > 0 && pickServer() != null) {
            VpnInfo vpnInfo = pickServer();
            setCurrentServer(vpnInfo);
            vpnServer.host = vpnInfo.hostIp;
            vpnServer.eapUser = vpnInfo.eapUser;
            vpnServer.eapPassword = vpnInfo.eapPassword;
            vpnServer.account = vpnInfo.account;
            vpnServer.password = vpnInfo.password;
            vpnServer.country = vpnInfo.country;
            vpnServer.city = vpnInfo.city;
            vpnServer.isTwoRetryConnect = isTwoRetryConnect;
            vpnServer.isDefautretry = isDefautretry;
            try {
                vpnServer.port = Integer.parseInt(vpnInfo.sort);
            } catch (Exception e) {

            }
            vpnServer.diviceid = UidProvider.getUid(BaseApplication.getInstance());
            vpnServer.uid = "abc@mail.example";
            VpnAgent.getInstance(cxt).setSelectedServer(vpnServer);
            String vpnName =  vpnInfo.city;
            if(VpnManager.isAutoLink){
                vpnName = "auto";
            }
            VpnAgent.getInstance(cxt).setVpnName(vpnName);
            VpnAgent.getInstance(cxt).setConfigIntent(PendingIntent.getActivity(cxt, 0, intent, 0));
            VpnAgent.getInstance(cxt).connect(false);

        } else {

            // Parses the fetched list and repeats the same VpnServer setup. If the response still
            // yields no node, nothing connects and no observer is told.
            final GsonRequestCallback callback = new GsonRequestCallback() {
                @Override
                public void onResponse(String response) {
                    VpnManager.this.setInfo(response);

                    if(serverList != null && serverList.size() > 0 && pickServer() != null){

                        VpnInfo vpnInfo = pickServer();
                        setCurrentServer(vpnInfo);
                        vpnServer.host = vpnInfo.hostIp;
                        vpnServer.eapUser = vpnInfo.eapUser;
                        vpnServer.eapPassword = vpnInfo.eapPassword;
                        vpnServer.account = vpnInfo.account;
                        vpnServer.password = vpnInfo.password;
                        vpnServer.country = vpnInfo.country;
                        vpnServer.city = vpnInfo.city;
                        vpnServer.diviceid = UidProvider.getUid(BaseApplication.getInstance());
                        vpnServer.uid = "abc@mail.example";
                        vpnServer.isTwoRetryConnect = isTwoRetryConnect;
                        vpnServer.isDefautretry = isDefautretry;
                        try {
                            vpnServer.port = Integer.parseInt(pickServer().sort);
                        }catch (Exception e){

                        }
                        VpnAgent.getInstance(cxt).setSelectedServer(vpnServer);
                        String vpnName =  vpnInfo.city;
                        if(VpnManager.isAutoLink){
                            vpnName = "auto";
                        }
                        VpnAgent.getInstance(cxt).setVpnName(vpnName);
                        VpnAgent.getInstance(cxt).setConfigIntent(PendingIntent.getActivity(cxt, 0, intent, 0));
                        VpnAgent.getInstance(cxt).connect(false);
                    }

                }

                @Override
                public void onError(int code, String errorMessage) {


                    // On a failed request, a toast appears and each observer gets error -1 with a
                    // null node, all posted through TaskScheduler.
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            String error = BaseApplication.getContext().getResources().getString(R.string.network_failed);
                            ToastUtil.show(BaseApplication.getContext(), error);

                            for (VpnObserver l : observers.keySet()) {
                                l.onError(-1,"request link fail", null);
                            }
                        }
                    });

                }
            };

            // fetchServerInfo returns silently when no ResultCallback is registered. In that case
            // this connect attempt ends with no callback.
            fetchServerInfo(callback);

        }

    }

    public void connectDefault(Context cxt, Class<?> splashCls,boolean isDefautretry) {
        // Uses isTwoRetryConnect false.
        connect(cxt, splashCls, isDefautretry,false);
    }

    public void disconnect(Context cxt) {
        // Set before the agent disconnects, so any code that checks isManualDisconnect during the
        // disconnect events sees a user-initiated stop.
        manualDisconnect = true;
        VpnAgent.getInstance(cxt).disconnect();
    }

    private int currentVpnIndex;
    public void clearServers() {
        if(serverList != null){
            serverList.clear();
        }
        serverList.size();
    }

    /**
     * Filled in place by setInfo. pickServer, connect and getServerList callers all see this same
     * list object.
     */
    private List<VpnInfo> serverList = new ArrayList<VpnInfo>();

    public List<VpnInfo> getServerList() {
        return serverList;
    }

    /**
     * Rotation position for auto mode. Each non-retry startVpn or connect call advances it, and
     * pickServer wraps it back to 0 once it reaches the list size.
     */
    public int index;



    /**
     * Returns currentServer once one is set. Otherwise the MMKV_KEY_VPN_AUTO flag (default true)
     * chooses the mode. Auto mode takes serverList[index]; with 3 nodes and index 3, index wraps
     * to 0 and the first node is returned. An empty list in auto mode returns null.
     */
    public VpnInfo pickServer() {
        VpnInfo server = VpnManager.currentServer;
        if(server != null){

            return server;
        }
        boolean isAuto = Prefs.getBoolean("MMKV_KEY_VPN_AUTO",true);

        if (isAuto) {
            // A single node is always taken, and index is pinned to 0.
            if(serverList != null && serverList.size() == 1){
                index = 0;
                 server = serverList.get(0);

            }

             if(serverList != null && serverList.size() > 1 ){

                  if(index >= serverList.size()){
                      index = 0;
                  }
                  server = serverList.get(index);

              }

        } else {
            // Manual mode looks for the node whose hostIp was saved under vpnLineKey.
            String key = Prefs.getString(vpnLineKey);
            if (!TextUtils.isEmpty(key)) {

                for(int i = 0 ;i < serverList.size();i++ ){

                    if(key.equals(serverList.get(i).hostIp)){
                        server = serverList.get(i);
                        break;
                    }
                }

                // When the saved node is gone, the flag is switched to auto and the method
                // recurses once. The auto branch never recurses, so this ends.
                if(server == null){

                    Prefs.putBoolean("MMKV_KEY_VPN_AUTO", true);
                    return pickServer();
                }

            } else {
                // 异常处理
                Prefs.putBoolean("MMKV_KEY_VPN_AUTO", true);
                return pickServer();
            }

        }

        return server;
    }

    /**
     * Passes the callback to the registered ResultCallback, which performs the request. When
     * either the Registry callback or the ResultCallback is absent, or an exception is thrown, the
     * callback is never invoked.
     */
    public void fetchServerInfo(GsonRequestCallback callback) {
        try {
            if(Registry.getInstance().getCallback() == null) {
                return;
            }

            ResultCallback resultCallback = Registry.getInstance().getCallback().getResultCallback();
            Logger.d("mtest", "requestVpnInfo vpnAgencyImpl: " + resultCallback);
            if (resultCallback == null) {
               return;
            }
            resultCallback.onResult(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like fetchServerInfo, but first tries DvbApplication.initConfig when no callback is
     * registered. After setInfo it connects only if mmkv_key_need_connect_vpn is set and both
     * context and splashCls are non-null. Request errors are ignored.
     */
    public void fetchAndConnect(final Context context, final Class<?> splashCls) {
        try {
            Logger.d("mtest", "requestVpnInfo");
            if(Registry.getInstance().getCallback() == null){

                DvbApplication.initConfig();
                if(Registry.getInstance().getCallback() == null){

                    return;
                }

            }

            ResultCallback vpnAgencyImpl = Registry.getInstance().getCallback().getResultCallback();

            if (vpnAgencyImpl == null) {
                return;
            }
            GsonRequestCallback callback = new GsonRequestCallback() {
                @Override
                public void onResponse(String response) {
                    Logger.d("mtest", "requestVpnInfo onResponse");
                    VpnManager.this.setInfo(response);
                    if (Prefs.getBoolean("mmkv_key_need_connect_vpn",false)) {

                        AnalyticsReporter.logEvent("dl_vpn_connect_auto");

                        if (context != null && splashCls != null) {
                            // Counts as a new attempt, so index advances.
                            VpnManager.getInstance().connectDefault(context, splashCls,false);
                        }

                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                }
            };
            vpnAgencyImpl.onResult(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the shared credentials under "map" into every node, and turns each "serlist" entry
     * into a VpnInfo. An empty response, invalid JSON, or a missing or empty serlist leaves
     * serverList as it was. The method is synchronized so that two responses cannot interleave
     * their rebuilds.
     */
    public synchronized void setInfo(String response) {

        if (TextUtils.isEmpty(response))
            return;

        try {
            DebugConfig.d("vpn", "setvpninforesponse" + response);
            JSONObject jsonObject = new JSONObject(response);

            String account = "";
            String eapPassword = "";
            String eapUser = "";
            String password = "";
            JSONObject mapObject = jsonObject.optJSONObject("map");
            if (mapObject != null) {
                account = mapObject.optString("account");
                eapPassword = mapObject.optString("eappasswd");
                eapUser = mapObject.optString("eapuser");
                password = mapObject.optString("passwd");
            }

            JSONArray jsonArray = jsonObject.optJSONArray("serlist");
            if (jsonArray != null && jsonArray.length() > 0) {

                // The list is cleared only once a non-empty serlist is known. An exception inside
                // the loop ends parsing and leaves only the nodes already added.
                serverList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {

                    VpnInfo vpnInfo = new VpnInfo();

                    vpnInfo.account = account;
                    vpnInfo.eapPassword = eapPassword;
                    vpnInfo.eapUser = eapUser;
                    vpnInfo.password = password;

                    vpnInfo.city = ((JSONObject) jsonArray.get(i)).optString("city");
                    vpnInfo.hostIp = ((JSONObject) jsonArray.get(i)).optString("host_ip");
                    vpnInfo.serverLoad = ((JSONObject) jsonArray.get(i)).optString("server_load");
                    vpnInfo.desc = ((JSONObject) jsonArray.get(i)).optString("desc");
                    vpnInfo.isBt = ((JSONObject) jsonArray.get(i)).optInt("is_bt");
                    try {
                        // A load of "42.7" gives serverLoadInt 42. An unparsable load leaves the
                        // default.
                        vpnInfo.serverLoadInt = (int) Float.parseFloat(vpnInfo.serverLoad);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        vpnInfo.loadRatio = Float.parseFloat(((JSONObject) jsonArray.get(i)).optString("city"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // sort is later parsed as the connection port.
                    vpnInfo.sort = ((JSONObject) jsonArray.get(i)).optString("sort");

                    vpnInfo.country = ((JSONObject) jsonArray.get(i)).optString("country");

                    vpnInfo.serviceType = ((JSONObject) jsonArray.get(i)).optString("service_type");

                    vpnInfo.icon = ((JSONObject) jsonArray.get(i)).optString("ico");

                    serverList.add(vpnInfo);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works as a concurrent set of observers, so dispatch loops can run while observers are added
     * or removed. The String value is only stored.
     */
    private final Map<VpnObserver, String> observers;

    /**
     * Neither l nor key may be null, because ConcurrentHashMap rejects null keys and values.
     * Adding the same observer again replaces its key.
     */
    public void addObserver(VpnObserver l, String key) {

        this.observers.put(l, key);

    }

    public void removeObserver(VpnObserver l) {

        if (l == null) {
            return;
        }
        this.observers.remove(l);

    }

    public void onPrepared() {
        for (VpnObserver l : observers.keySet()) {
            l.onPrepared();
        }
    }

    public void onRevoke(VpnServer server) {
        connecting = false;
        for (VpnObserver l : observers.keySet()) {
            l.onRevoke(server);
        }
    }

    public void onAuth(Intent intent) {
        for (VpnObserver l : observers.keySet()) {
            l.onAuth(intent);
        }
    }

    /**
     * connecting becomes true only here. Revoke, pre-connect, connect, disconnect and error events
     * clear it again.
     */
    public void onConnecting(VpnServer currentNode) {
        connecting = true;
        for (VpnObserver l : observers.keySet()) {
            l.onConnecting(currentNode);
        }
    }

    /**
     * Always returns 1, whatever the observers do.
     */
    public long onPreConnected(VpnServer currentNode) {
        connecting = false;
        for (VpnObserver l : observers.keySet()) {
            l.onPreConnected(currentNode);
        }
        return 1L;
    }

    public void onConnected(VpnServer currentNode) {
        connecting = false;
        if (currentNode != null) {
            // Saves the connected host so that manual mode in pickServer selects this node next
            // time.
            Prefs.putString(vpnLineKey, currentNode.host);
        }
        for (VpnObserver l : observers.keySet()) {
            DebugConfig.d("vpn", "observer" + l);
            l.onConnected(currentNode);
        }
    }

    public void onDisconnected(VpnServer currentNode) {
        connecting = false;
        for (VpnObserver l : observers.keySet()) {
            l.onDisconnected(currentNode);
        }
    }

    public void onError(int error, String message, VpnServer currentNode) {
        connecting = false;
        for (VpnObserver l : observers.keySet()) {
            l.onError(error, message, currentNode);
        }
    }

    public void onReconnect() {
        for (VpnObserver l : observers.keySet()) {
            l.onReconnect();
        }
    }

    public void dispatchTryNextPort(int error, String message) {
        for (VpnObserver l : observers.keySet()) {
            // The observers' boolean results are ignored.
            l.tryNextPort(error, message);
        }
    }

    public boolean tryNextServer(VpnServer currentNode) {
        for (VpnObserver l : observers.keySet()) {
            l.tryNextServer(currentNode);
        }
        // Always reports true, whatever the observers return.
        return true;
    }

    /**
     * Together with count, lets retryConnect go ahead on calls 1 and 2 and stop from call 3.
     */
    final int maxRetry = 2;

    /**
     * Counts retries since the last onConnecting with a non-null node, which resets it to 0.
     */
    private int count = 0;

    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        for (VpnObserver l : observers.keySet()) {
            l.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    /**
     * True only when mmkv_key_need_show_download_button (default false) and mmkv_key_need_show_vpn
     * (default true) are both set.
     */
    public boolean shouldShowVpnButton(Context vpnContext) {
        boolean showVpnButton = Prefs.getBoolean("mmkv_key_need_show_download_button",false);

        if (!showVpnButton) {
            return false;
        }

        // 下载按钮显示时，再由 mmkv_key_need_show_vpn 决定是否显示 VPN 按钮
        if (Prefs.getBoolean("mmkv_key_need_show_vpn",true)) {
            return true;
        }
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copied from the node on each onConnecting, so that onDisconnected retries only settings
     * connections.
     */
    private boolean isSetting = false;

    /**
     * The listener is created once. Removing it before adding keeps it from being registered twice
     * on the same agent.
     */
    public void registerListener(VpnAgent agent) {
        if (connectListener == null) {
            connectListener = new ConnectListener();
        } else {
            agent.removeVpnListener(connectListener);
        }
        agent.addVpnListener(connectListener);
    }

    public void unregisterListener(VpnAgent vpnAgent) {
        vpnAgent.removeVpnListener(connectListener);
    }

    private GuardedHandler handler;
    /**
     * Listens on VpnAgent separately from the observers, and drives automatic retries. Only
     * onConnecting, onConnected and onDisconnected act.
     */
    private class ConnectListener implements VpnListener {

        @Override
        public void onPrepared() {

        }

        @Override
        public void onRevoke(VpnServer currentNode) {

        }

        @Override
        public void onAuth(Intent i) {

        }

        @Override
        public void onConnecting(VpnServer currentNode) {
            if (currentNode != null) {
                DebugConfig.trace("201215r-VpnManager-ConnectListener-onConnecting-currentNode.host->"+currentNode.host+"-currentNode.isSetting->"+currentNode.isSetting);
                isSetting = currentNode.isSetting;
                count = 0;
            }
        }

        @Override
        public long onPreConnected(VpnServer currentNode) {
            return 0;
        }

        @Override
        public void onConnected(VpnServer currentNode) {
            DebugConfig.trace("201215r-VpnManager-ConnectListener-onConnected-currentNode.host->"+currentNode.host+"-currentNode.isSetting->"+currentNode.isSetting);
            // A successful connection cancels any retry still waiting on the handler.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onDisconnected(VpnServer currentNode) {

            DebugConfig.trace("201215r-VpnManager-ConnectListener-onDisconnected-currentNode.host->"+currentNode.host+"-currentNode.isSetting->"+currentNode.isSetting);

            // Retries only settings connections with autoReconnect on, and only while ACVpnService
            // still reports connecting. The retry runs after 1000 ms.
            if (isSetting && autoReconnect) {
                // 处理一下是否真的断开了VPN
                if (ACVpnService.isConnecting()) {
                        handler.postDelayed(this::retryFromListener,1000);
                }
            }
        }

        private void retryFromListener() {
            retryConnect();
        }

        @Override
        public void onError(int error, String message, VpnServer currentNode) {

        }

        @Override
        public void onReconnect() {

        }

        @Override
        public boolean tryNextServer(VpnServer currentNode) {
            return false;
        }

        @Override
        public boolean tryNextPort(int error, String message) {
            return false;
        }

        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {

        }
    }

    /**
     * count rises before the check, so with maxRetry 2 the first two calls reach startVpn and the
     * third returns. The retry reconnects to currentServer with isDefautretry true, so index does
     * not advance.
     */
    private void retryConnect() {
        count++;
        if (count > maxRetry) {
            return;
        }
        if (autoReconnect && activity != null && VpnManager.currentServer != null) {
            // 连接指定的服务器
            VpnManager.getInstance().startVpn(activity, activity.getClass(), VpnManager.currentServer, true, false,false);
        }
    }

}
