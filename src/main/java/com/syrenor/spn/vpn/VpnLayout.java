/*
 * Shows the VPN entry button, switching between a loading animation, a connected look with the
 * server's picture and a disconnected look as VpnObserver callbacks arrive. While attached to a
 * window it is registered as an observer with the VpnManager singleton, and it is removed on
 * detach, so callbacks reach it only while it is on screen. A tap does not connect anything
 * itself; it posts a click event on the event bus. When showConnectDialog is set, the next
 * successful connection may show a one-time VpnConnectedDialog and logs an analytics event.
 */
package com.syrenor.spn.vpn;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.melvono.lib.strongswan.VpnAgent;
import co.melvono.lib.strongswan.VpnServer;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.spn.util.ImageLoader;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.DrawableUtil;
import com.common.unit.ui.ResUtils;
import com.calmeto.main.home.bean.EventbusEvents;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;
import java.util.Map;
import us.zaltemex.common.cache.Prefs;

public class VpnLayout extends RelativeLayout implements VpnObserver {

    private Context mContext;
    private View view;
    private RelativeLayout urlLayout;
    private ImageView urlBarImage;
    private TextView vpnTimeView;
    private TextView vpnLabel;
    private LottieAnimationView vpnAnimation;
    private VpnConnectedDialog connectedDialog;
    private ImageView connectedIcon;
    private ImageView disconnectedIcon;

    /**
     * City of the server whose picture was last loaded, used only as an analytics parameter.
     */
    private String city;

    /**
     * When true, the next onConnected may show the connected dialog and log an event, and then
     * resets the flag.
     */
    private boolean showConnectDialog = false;

    /**
     * Text label for the last callback: default, connecting, connected or disconect, written as-is
     * into the analytics map.
     */
    String connectionState = "default";

    long connectTime = 0;

    boolean autoConnect = true;


    /**
     * Any exception from initViews is swallowed. The view fields then stay null, and the methods
     * below check them for null before using them.
     */
    public VpnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews(context);
        } catch (Exception e) {
        }
    }

    private void initViews(Context conten) {
        mContext = conten;

        // When the button should not appear, the layout stays GONE and nothing is inflated, so
        // every view field remains null.
        if (!VpnManager.getInstance().shouldShowVpnButton(conten)) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        view = inflate(conten, R.layout.vpn_enter_layout, this);
        urlLayout = (RelativeLayout) view.findViewById(R.id.url_layout);
        urlBarImage = (ImageView) view.findViewById(R.id.url_bar_img);
        connectedIcon = (ImageView) view.findViewById(R.id.ivConn);
        disconnectedIcon = (ImageView) view.findViewById(R.id.ivDisConn);
        // If a connection already exists at creation, the picked server's icon is loaded.
        // Otherwise the image gets a white rounded background (radius argument 12), the default
        // VPN icon and the disconnected marker.
        if (VpnAgent.getInstance(conten).isConnected()) {
            VpnInfo vpnInfo = VpnManager.getInstance().pickServer();
            if (vpnInfo != null && !TextUtils.isEmpty(vpnInfo.icon)) {
                city = vpnInfo.city;
                ImageLoader.load(mContext, vpnInfo.icon, urlBarImage);
            }
        } else {
            GradientDrawable gradientDrawable = DrawableUtil.createRoundDrawable(mContext, 12.0F, "#ffffff");
            urlBarImage.setBackground(gradientDrawable);
            urlBarImage.setImageResource(R.drawable.ic_icon_vpn_conn);
            disconnectedIcon.setVisibility(View.VISIBLE);
        }
        vpnLabel = (TextView) view.findViewById(R.id.tvVpn);
        vpnTimeView = (TextView) view.findViewById(R.id.url_bar_vpntime);
        vpnAnimation = (LottieAnimationView) view.findViewById(R.id.url_bar_vpn_anim);
        urlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugConfig.d("vpn", "setOnClickListener ");
                startVpn();
            }
        });
    }

    /**
     * Hides the label, the image and both state icons and plays loading.json in their place.
     * vpnLabel is used without its own null check because it comes from the same inflation as
     * vpnAnimation.
     */
    public void showLoading() {
        if (vpnAnimation != null) {
            vpnLabel.setVisibility(GONE);
            vpnAnimation.setAnimation("loading.json");
            vpnAnimation.playAnimation();
            vpnAnimation.setVisibility(VISIBLE);
        }

        if (urlBarImage != null) {
            urlBarImage.setVisibility(GONE);
        }
        if(connectedIcon != null){
            connectedIcon.setVisibility(GONE);
        }
        if(disconnectedIcon != null){
            disconnectedIcon.setVisibility(GONE);
        }
    }

    /**
     * Stops any loading animation and restores the label and image, then shows either the
     * connected server's picture with the connected marker or the default icon with the
     * disconnected marker.
     */
    public void updateConnectionState(boolean isConnect) {
        if (vpnAnimation != null) {
            vpnAnimation.cancelAnimation();
            vpnAnimation.setVisibility(GONE);
            vpnLabel.setVisibility(VISIBLE);
        }
        if (urlBarImage != null) {
            urlBarImage.setVisibility(VISIBLE);
            if (isConnect) {
                // Prefer the server currently in use, else pick one
                VpnInfo vpnInfo = VpnManager.getInstance().currentServer == null
                        ? VpnManager.getInstance().pickServer()
                        : VpnManager.getInstance().currentServer;
                // With no server or an empty icon URL, the image is made visible but its content
                // and both state icons are left as they were.
                if (vpnInfo != null && !TextUtils.isEmpty(vpnInfo.icon)) {
                    city = vpnInfo.city;
                    // New York and San Francisco share one bundled image and Frankfurt has its
                    // own, while other cities load the remote icon URL; every call also passes the
                    // connected icon drawable.
                    if ("New York".equals(city) || "San Francisco".equals(city)) {
                        ImageLoader.loadResource(mContext,
                                R.drawable.new_york, urlBarImage, R.drawable.ic_icon_vpn_connected);
                    }else if("Frankfurt".equals(city)){
                        ImageLoader.loadResource(mContext,
                                R.drawable.frankfurt, urlBarImage, R.drawable.ic_icon_vpn_connected);
                    } else {
                        ImageLoader.loadWithPlaceholder(mContext, vpnInfo.icon, urlBarImage, R.drawable.ic_icon_vpn_connected);
                    }
                    if(connectedIcon != null){
                        connectedIcon.setVisibility(VISIBLE);
                    }
                    if(disconnectedIcon != null){
                        disconnectedIcon.setVisibility(GONE);
                    }
                }
            } else {
                urlBarImage.setImageResource(R.drawable.ic_icon_vpn_conn);
                if(connectedIcon != null){
                    connectedIcon.setVisibility(GONE);
                }
                if(disconnectedIcon != null){
                    disconnectedIcon.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        DebugConfig.d("vpn", "onAttachedToWindow ");
        super.onAttachedToWindow();
        // Registration comes first so that state changes from here on reach this view. The view is
        // then synced with the agent's current state, since callbacks are not received while
        // detached.
        VpnManager.getInstance().addObserver(this, "");
        if (urlBarImage != null) {
            urlBarImage.setVisibility(VISIBLE);
            if (VpnAgent.getInstance(getContext()).isConnected()) {
                // Unlike updateConnectionState, this always uses pickServer and a plain load,
                // ignoring currentServer and the city-specific images.
                VpnInfo vpnInfo = VpnManager.getInstance().pickServer();
                if (vpnInfo != null && !TextUtils.isEmpty(vpnInfo.icon)) {
                    city = vpnInfo.city;
                    ImageLoader.load(mContext, vpnInfo.icon, urlBarImage);
                    if(connectedIcon != null){
                        connectedIcon.setVisibility(VISIBLE);
                    }
                    if(disconnectedIcon != null){
                        disconnectedIcon.setVisibility(GONE);
                    }
                }

                // The loading animation is cleared only in the connected branch; in the
                // disconnected branch a running animation stays visible.
                if (vpnAnimation != null) {
                    vpnAnimation.cancelAnimation();
                    vpnAnimation.setVisibility(GONE);
                    vpnLabel.setVisibility(VISIBLE);
                }
            } else {
                urlBarImage.setImageResource(R.drawable.ic_icon_vpn_conn);
                if(connectedIcon != null){
                    connectedIcon.setVisibility(GONE);
                }
                if(disconnectedIcon != null){
                    disconnectedIcon.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugConfig.d("vpn", "onDetachedFromWindow ");
        super.onDetachedFromWindow();
        // Pairs with the addObserver call in onAttachedToWindow so that a detached view gets no
        // further callbacks.
        VpnManager.getInstance().removeObserver(this);
    }

    @Override
    public void onPrepared() {
        DebugConfig.d("vpn", "onPrepared() ");
    }

    @Override
    public void onAuth(Intent intent) {
        DebugConfig.d("vpn", "onAuth " + intent);
    }

    @Override
    public void onConnecting(VpnServer server) {
        // The loading state is shown before the state label is updated.
        showLoading();
        connectionState = "connecting";
        DebugConfig.d("vpn", "onConnecting " + server.host);
    }

    @Override
    public long onPreConnected(VpnServer server) {
        DebugConfig.d("vpn", "onPreConnected " + server.host);
        // Always returns 0 to the caller.
        return 0;
    }

    @Override
    public void onConnected(VpnServer server) {
        updateConnectionState(true);
        DebugConfig.d("vpn", "onConnected " + server.delay);

        connectionState = "connected";


        // Whenever the flag is set, the event is logged and the flag is cleared. The dialog itself
        // appears only while the stored key is false, so once the key has been saved as true it
        // never shows again.
        if (showConnectDialog) {
            // The connected dialog is shown only once
            boolean hasConnectignSuccess = Prefs.getBoolean("VpnConnDialogHasShowedKey", false);
            if (!hasConnectignSuccess) {
                showConnectedDialog();
                Prefs.putBoolean("VpnConnDialogHasShowedKey", true);
            }
            showConnectDialog = false;
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("state", connectionState);
            // city may be null here if no server picture has been loaded yet.
            eventMap.put("city", city);
            AnalyticsReporter.logEventWithParams("vpn_connect_dial_show", eventMap);
        }

    }

    @Override
    public void onRevoke(VpnServer server) {
    }

    @Override
    public void onDisconnected(VpnServer server) {
        DebugConfig.d("vpn", "onDisconnected " + server.delay);
        updateConnectionState(false);
        connectionState = "disconect";
        // The manualDisconnect flag from VpnManager is only logged and does not change what is
        // shown.
        DebugConfig.d("vpn", "onDisconnected isDisconnect" + !VpnManager.getInstance().manualDisconnect);
    }


    @Override
    public void updateByteCount(long inBytes, long outBytes, long totalInBytes, long totalOutBytes) {
    }

    @Override
    public void onError(int error, String message, VpnServer server) {
        DebugConfig.d("vpn", "onError " + message);
        // Every error is displayed the same way as a disconnect.
        updateConnectionState(false);
        connectionState = "disconect";
    }

    @Override
    public void onReconnect() {
        DebugConfig.d("vpn", "onReconnect ");
        showLoading();
    }

    @Override
    public boolean tryNextPort(int port, String message) {
        DebugConfig.d("vpn", "tryNextPort ");
        // Shows loading and always returns false, whatever the port.
        showLoading();
        return false;
    }

    @Override
    public boolean tryNextServer(VpnServer server) {
        DebugConfig.d("vpn", "tryNextServer ");
        // Shows loading and always returns false for any server.
        showLoading();
        return false;
    }

    private void startVpn() {
        DebugConfig.d("vpn", "startVpn ");
        AnalyticsReporter.logEvent("dl_browser_vpn_click");
        // The click only logs an event and posts VpnLayoutClickEvent; starting the VPN is left to
        // whatever subscribes to that event.
        BusRegistrar.post(new EventbusEvents.VpnLayoutClickEvent());
    }

    private void showConnectedDialog() {
        // The dialog is built once with an empty left text, so only the right button is shown, and
        // it is reused afterwards. The isShowing check keeps show from being called while the
        // dialog is already visible.
        if (connectedDialog == null) {
            String title = ResUtils.getString(mContext, R.string.vpn_connected_title_tip);
            String content = ResUtils.getString(mContext, R.string.vpn_connected_content_tip);
            String buttonText = ResUtils.getString(mContext, R.string.vpn_connected_btn_tip);
            connectedDialog = new VpnConnectedDialog(mContext, title, content, "", buttonText, false, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectedDialog.dismiss();
                }
            });
        }
        if (!connectedDialog.isShowing()) {
            connectedDialog.show();
        }

    }
}
