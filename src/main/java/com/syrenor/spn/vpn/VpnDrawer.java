/*
 * Builds a full-screen VPN panel inside a supplied parent view, sizes its parts from the usable
 * screen height, and mirrors the VPN connection through icons, hint text and Lottie animations.
 * The constructor calls init, which inflates and wires the views, registers one VpnObserver with
 * VpnManager and subscribes to the event bus. show re-adds the observer, syncs the drawn state and
 * attaches a banner ad; hide removes the observer, the banner and the bus subscription. Observer
 * callbacks, bus events and animation listeners all end in updateVpnState, which shares vpnState
 * and vpnCommand with the delayed-disconnect logic. After a connect succeeds, the final animation
 * plays, an ad may show after one second, and the panel hides.
 */
package com.syrenor.spn.vpn;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.melvono.lib.strongswan.VpnAgent;
import co.melvono.lib.strongswan.VpnServer;
import co.calmeto.lib.ad.AdLoader;
import co.calmeto.lib.ad.AdSource;
import co.calmeto.lib.ad.DlAdShowHelper;
import co.calmeto.lib.ad.DlBannerAdProxy;
import co.calmeto.lib.ad.analytics.AdAnalytics;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListenerAdapter;
import co.calmeto.lib.ad.country.BannerDisplay;
import co.calmeto.lib.ad.country.CountryCodes;
import co.calmeto.lib.ad.interstitial.AdmobInterstitialAd;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.ui.ToastHelper;
import com.syrenor.spn.util.ImageLoader;
import com.syrenor.spn.vpn.bean.VPNStateEnum;
import com.common.unit.ui.NetworkUtil;
import com.common.unit.ActionThrottle;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.DrawableUtil;
import com.common.unit.ui.LifecycleUtil;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ResUtils;
import com.calmeto.main.home.bean.EventbusEvents;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

/**
 * Serves as the AdSource for the "vpn_home_banner" placement. DlBannerAdProxy calls back into
 * onAdLoaded and asks getAdWidth and getAdHeight for the banner size.
 */
public class VpnDrawer implements AdSource {

    /**
     * Host container for rootView. If it is null, init returns before inflating, rootView stays
     * null, and show, hide and isAlive all bail out.
     */
    private ViewGroup parentView;
    private Context context;

    private View rootView;
    private RelativeLayout topLayout,contentLayout;
    private RelativeLayout vpnConnLayout,vpnLineLayout;
    private RelativeLayout browserLayout,downloaderLayout;
    private LinearLayout browserButton,downloaderButton;
    private ImageView vpnStartImage;
    private View bottomView;
    private RelativeLayout skipLayout;
    private LinearLayout arrowTopLayout;
    private ImageView vpnIcon;
    private LottieAnimationView starAnim;
    private LottieAnimationView vpnAnim;
    private ImageView hintIcon;
    private ImageView browserIcon,downloaderIcon;
    private TextView hintText;
    private TextView vpnNameText,vpnDescText;
    private TextView markText;
    private LinearLayout hintLayout;
    private TextView titleView;
    private ProgressBar hintProgress;
    /**
     * Last state passed to updateVpnState or set by a callback. syncVpnState reads it to find a
     * CONNECTING display that no longer matches the agent.
     */
    private VPNStateEnum vpnState;
    private VpnContextHolder vpnHelper;
    private VpnObserver vpnListener;
    /**
     * When true, onDisconnected defers its redraw by minDisconnectDelta instead of drawing the
     * disconnected state at once.
     */
    private boolean needDelayConn = true;
    /**
     * Chooses between the two layouts in updateLayoutByMode and updateLinkMargin. show can replace
     * it on each call.
     */
    private boolean compact;
    private OnHideListener hideListener;
    /**
     * Screen width divided by 6, set in setFixedHeight. It is the lower bound, before 15 dp of
     * padding, for the skip button's bottom margin.
     */
    private int minMargin;
    private TextView swipeUpText;
    private ImageView swipeUpIcon;

    /**
     * Markers stored in vpnCommand. It holds cmdConnecting after onConnecting and cmdDisconnected
     * while a delayed disconnect redraw is pending; otherwise it is -1. Any callback that writes
     * another value cancels the pending redraw, because the posted runnable checks for
     * cmdDisconnected.
     */
    private final int cmdConnecting = 97;
    private final int cmdDisconnected = 98;
    private int vpnCommand = -1;
    /**
     * Throttle for delayed disconnect posts, in milliseconds. At most one delayed check is posted
     * per 1000 ms window; a disconnect inside the window redraws immediately.
     */
    private long lastDisconnectTime = 0;
    private long minDisconnectDelta = 1000;
    /**
     * Set by setFixedHeight when the skip button's margin had to be raised. extraOffset is that
     * shortfall in pixels; half of it moves the hint row up and half moves the server row's bottom
     * margin down.
     */
    private boolean adjusted = false;
    private int extraOffset;

    /**
     * init runs here, so the view is inflated and added to parentView, the observer is registered
     * and the bus subscription is made before show is ever called.
     */
    public VpnDrawer(Context context, ViewGroup parentView, boolean compact) {
        this.parentView = parentView;
        this.context = context;
        this.compact = compact;
        init();
    }

    /**
     * Puts the ad in the banner container, then posts a height read. The return value is
     * BannerDisplay's result, or false when the container is missing.
     */
    @Override
    public boolean onAdLoaded(AdItem ad, int status) {
        boolean isSuccess = addBannerAd(ad, status);
        refreshBannerAd();
        return isSuccess;
    }

    /**
     * Screen width in dp, truncated. For example, 1080 px at density 3 gives 360.
     */
    @Override
    public int getAdWidth() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int width = (int) (dm.widthPixels / density);
        return width;
    }

    /**
     * One sixth of the width, by integer division: 360 gives 60 and 100 gives 16.
     */
    @Override
    public int getAdHeight(int width) {
        return width / 6;
    }

    /**
     * Looks up the container on every call. If it is missing, the method returns false without
     * touching the ad.
     */
    private boolean addBannerAd(AdItem ad, int status) {
        FrameLayout containerLayout = rootView.findViewById(R.id.container_ad_banner);
        if(containerLayout == null) {
            return false;
        }
        ViewGroup.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean isSucces = BannerDisplay.showBanner(containerLayout, adParams, ad, status);
        return isSucces;
    }

    /**
     * Empties the banner container. hide calls it only when the context is a MainActivity.
     */
    private void removeBannerAd() {
        FrameLayout containerLayout = rootView.findViewById(R.id.container_ad_banner);
        if(containerLayout == null) {
            return;
        }
        containerLayout.removeAllViews();
    }

    /**
     * Only a MainActivity context gets a banner. The expected show is logged first, then the ad
     * SDK is initialized and this drawer is attached as the source, so loaded ads arrive through
     * onAdLoaded.
     */
    private void showHomeBanner() {
        if (context instanceof MainActivity) {
            AdAnalytics.INSTANCE.logShowExpected("vpn_home_banner");
            AdLoader.helper.initializeAds((MainActivity) context, false);
            DlBannerAdProxy.Companion.getInstance().attach((MainActivity) context, this);
        }
    }

    /**
     * Passes the banner container's laid-out height to onBannerHeight. It does nothing while the
     * panel is detached or its context is gone.
     */
    private void refreshBannerAd() {
        if(rootView == null || !this.isAlive()) {
            return;
        }
        View adContainer = rootView.findViewById(R.id.container_ad_banner);
        if(adContainer == null) {
            return;
        }
        // Posting defers the read until the queued layout work has run, so the height reflects the
        // banner just added.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                int h = adContainer.getHeight();
                Logger.d("mtest", "displayBannerAd  h: "+h+"   measureHeight: "+ adContainer.getMeasuredHeight());
                VpnDrawer.this.onBannerHeight(h);

            }
        });
    }

    /**
     * Holds a single listener; a later call replaces the earlier one. hide invokes it before any
     * teardown.
     */
    public void setHideListener(OnHideListener listener) {
        hideListener=listener;
    }

    private void init() {
        if(parentView == null)
            return;
        // Inflated without a parent, so the XML root's layout attributes are not applied. addView
        // then gives rootView the parent's default layout params.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_vpn_drawer,null);
        parentView.addView(rootView);
        // A clickable root consumes touches, so taps on empty areas of the panel do not reach
        // views underneath.
        rootView.setClickable(true);
        topLayout = rootView.findViewById(R.id.llTop);
        contentLayout = rootView.findViewById(R.id.rlContent);
        vpnConnLayout = rootView.findViewById(R.id.rlVpnConn);
        vpnLineLayout = rootView.findViewById(R.id.rlVpnLine);
        browserLayout = rootView.findViewById(R.id.rlBrowser);
        downloaderLayout = rootView.findViewById(R.id.rlDownloader);
        browserButton = rootView.findViewById(R.id.llBrowser);
        browserButton = rootView.findViewById(R.id.llBrowser);
        downloaderButton = rootView.findViewById(R.id.llDownloader);
        bottomView = rootView.findViewById(R.id.vBottom);
        skipLayout = rootView.findViewById(R.id.rlSkip);
        arrowTopLayout = rootView.findViewById(R.id.llArrowTop);
        vpnIcon = rootView.findViewById(R.id.ivVpn);
        starAnim = rootView.findViewById(R.id.lottieStar);
        vpnStartImage = rootView.findViewById(R.id.ivLottie);
        vpnAnim = rootView.findViewById(R.id.lottieVpn);
        hintText = rootView.findViewById(R.id.tvHint);
        hintIcon = rootView.findViewById(R.id.ivHint);
        hintProgress = rootView.findViewById(R.id.pbHint);
        vpnNameText = rootView.findViewById(R.id.tvVpnName);
        vpnDescText = rootView.findViewById(R.id.tvVpnDesc);
        markText = rootView.findViewById(R.id.btMarkTv);
        browserIcon = rootView.findViewById(R.id.ivBrowser);
        downloaderIcon = rootView.findViewById(R.id.ivDownloader);
        hintLayout = rootView.findViewById(R.id.llHint);
        titleView = rootView.findViewById(R.id.tvTitle);
        swipeUpText = rootView.findViewById(R.id.tvSwipeUp);
        swipeUpIcon = rootView.findViewById(R.id.ivSwipeUp);

        GradientDrawable topBg = DrawableUtil.createGradient(context, 0,"#ffcb00","#ff5500", GradientDrawable.Orientation.TOP_BOTTOM);
        topLayout.setBackground(topBg);

        GradientDrawable linkBg = DrawableUtil.createStroke(context, 8,"","#f59200",1);
        vpnLineLayout.setBackground(linkBg);

        // Must run after every findViewById above, because it rewrites the layout params of many
        // of those views.
        setFixedHeight();

        vpnStartImage.setBackgroundResource(R.drawable.vpn_start);
        vpnIcon.setImageResource(R.drawable.new_york);
        Drawable markDrawable = AppHelper.createRoundRect(0xFF00C853, AppHelper.dip2px(AppHelper.getApplication(), 8));
        markText.setBackground(markDrawable);

        hintText.setText(ResUtils.getString(context, R.string.vpn_hint));
        hintIcon.setVisibility(View.GONE);
        // Starts as disconnected. show calls syncVpnState, which redraws the connected state if
        // the agent is already connected.
        vpnState = VPNStateEnum.DIS_CONNECTED;

        vpnHelper = new VpnContextHolder(context);
        // Registers the observer immediately, so connection callbacks reach this panel from
        // construction on, not only after show.
        initVpnListener();
        // Each attach re-reads the banner height. A banner that loaded while the view was detached
        // was skipped by refreshBannerAd's isAlive check.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Logger.d("mtest", "vRoot onViewAttachedToWindow");
                refreshBannerAd();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.d("mtest", "vRoot onViewDetachedFromWindow");
            }
        });

        // Only closes the panel and logs the tap.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.logEvent("dl_vpn_browser_click");
                VpnDrawer.this.hide();
                AnalyticsFacade.setUserId("sd_vpn_browser_click");
            }
        });

        // Opens the downloads screen with "home" as its origin. The panel stays open.
        downloaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.logEvent("dl_vpn_downloader_click");
                BrowserNavigator.INSTANCE.openDownloadsFrom(context, "home");
                AnalyticsFacade.setUserId("sd_vpn_downloader_click");
            }
        });
        // Starts the location settings screen by class name string, so this class has no
        // compile-time reference to it.
        vpnLineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsReporter.logEvent("dl_vpn_location_switch_click");

                Intent intent = new Intent();
                intent.setClassName(context,"com.calmeto.main.start.VpnSettingActivity");
                context.startActivity(intent);
            }
        });
        // Toggles on the agent's current state, after ActionThrottle drops rapid repeat taps.
        // While connecting, a tap cancels through disconnect. While not connected, it checks the
        // network, starts a default connect and begins the star animation and phase 1. While
        // connected, it stops the animation, shows the start image and disconnects. Hint text and
        // icons are redrawn later by the observer callbacks.
        vpnConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActionThrottle.getInstance().isReady()) {
                    return;
                }
                if (VpnAgent.getInstance(context).isConnecting()) {
                    AnalyticsReporter.logEvent("dl_vpn_connect_cancel");
                    VpnManager.getInstance().disconnect(context);

                    Logger.d("mtest", "startVpn 断开连接...");
                    AnalyticsFacade.setUserId("sd_vpn_disconnect_manual");
                } else if (!VpnAgent.getInstance(context).isConnected()) {
                    // When offline, the tap shows a toast and returns before anything is logged or
                    // animated.
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastHelper.showMessageById(context, R.string.net_desc);
                        return;
                    }
                    Logger.d("mtest", "startVpn 正在连接...");
                    VpnManager.getInstance().connectDefault(context, context.getClass(), true);
                    AnalyticsReporter.logEvent("dl_vpn_connect_manual");
                    // Both animations start on the tap itself, before onConnecting arrives, so the
                    // circle reacts without waiting for the manager.
                    starAnim.playAnimation();
                    playVpnAnim(1);
                    AnalyticsFacade.setUserId("sd_vpn_connect_manual");
                } else {
                    AnalyticsReporter.logEvent("dl_vpn_disconnect_manual");
                    vpnAnim.cancelAnimation();
                    vpnAnim.setVisibility(View.GONE);
                    vpnStartImage.setVisibility(View.VISIBLE);
                    VpnManager.getInstance().disconnect(context);
                    Logger.d("mtest", "startVpn 断开连接...");
                    AnalyticsFacade.setUserId("sd_vpn_disconnect_manual");
                }
            }
        });

        initStarAnim();
        // Also registers this object on the event bus, because updateLayoutByMode does so on every
        // call.
        updateLayoutByMode();

    }

    /**
     * Derives every size from the usable height h, which is the screen height minus the status and
     * navigation bars, times a fixed fraction, so the proportions hold across screens. The
     * examples below use h = 1900 px.
     */
    private void setFixedHeight(){
        int top = DensityUtil.getStatusBarHeight(context);
        int h = DensityUtil.getScreenHeight(context);
        int bottom = DensityUtil.getNavigationBarHeight(context);
        int width = DensityUtil.getScreenWidth(context);

        h = h - top - bottom;

        float f1 = 0.036842104f;
        // With h = 1900 this is 70 px. It is used both as the corner radius, converted to dp, and
        // as a negative top margin, so the white panel overlaps the header by exactly its corner
        // radius.
        float topViewHeight = f1*h;
        float r = DensityUtil.px2dp(context, topViewHeight);
        float[] radii = {r,r,0,0};
        GradientDrawable contentBg = DrawableUtil.createFourCornerRadiiDrawable(context, radii, "#ffffff","",0);
        contentLayout.setBackground(contentBg);
        ViewGroup.MarginLayoutParams contentParam = (ViewGroup.MarginLayoutParams)contentLayout.getLayoutParams();
        contentParam.topMargin = -(int)topViewHeight;

        float f2 = 0.094736844f;
        // 180 px at h = 1900. This becomes the title's top margin and later the size of the
        // browser and downloader squares.
        float contentTopHeight = f2*h;
        ViewGroup.MarginLayoutParams titleParam = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
        titleParam.topMargin = (int)contentTopHeight;

        float f3 = 0.28157896f;
        ViewGroup.LayoutParams connParam  = vpnConnLayout.getLayoutParams();
        // The connect area is a 535 px square at h = 1900. Its solid background uses half the side
        // as its radius, which draws a circle. The negative top margin of 197 px pulls it up over
        // the header.
        connParam.width = connParam.height = (int)(f3*h);
        GradientDrawable connBg = DrawableUtil.createSolid(context, f3/2 *h, "#ffffff");
        vpnConnLayout.setBackground(connBg);
        f1 = 0.10394737f;
        ViewGroup.MarginLayoutParams connParam2 = (ViewGroup.MarginLayoutParams)vpnConnLayout.getLayoutParams();
        connParam2.topMargin = -(int)(f1*h);
        ViewGroup.LayoutParams animParam  = vpnAnim.getLayoutParams();
        f3 = 0.39210525f;
        // The animation is a 745 px square pulled up 302 px. Its top therefore sits 105 px above
        // the circle's top, which is half of the 210 px size difference.
        animParam.width = animParam.height = (int)(f3*h);
        ViewGroup.MarginLayoutParams animParam2 = (ViewGroup.MarginLayoutParams)vpnAnim.getLayoutParams();
        f1 = 0.15921053f;
        animParam2.topMargin = -(int)(f1*h);
        f1 = 0.36842105f;
        ViewGroup.LayoutParams topParam = topLayout.getLayoutParams();
        // Header height is 700 px at h = 1900, and the bottom spacer below is 200 px.
        topParam.height = (int)(f1*h);
        f1 = 0.10526316f;
        int bottomViewHeight = (int)(f1*h);
        ViewGroup.LayoutParams bottomParam = bottomView.getLayoutParams();
        bottomParam.height = bottomViewHeight;
        // Worked case with width 1080, density 3 and a 60 px status bar: minMargin is 180, padding
        // is 45 and skipBottomHeight is 200 − 60 = 140. Since 140 < 225, the margin becomes 225,
        // adjusted is set and extraOffset = 180 + 45 − 140 = 85.
        int minBottomMargin   = width/6;
        minMargin = minBottomMargin;
        adjusted = false;
        ViewGroup.MarginLayoutParams skipParam = (ViewGroup.MarginLayoutParams)skipLayout.getLayoutParams();
        int skipBottomHeight =  bottomViewHeight-top;
        if (skipBottomHeight>=minMargin+DensityUtil.dp2px(context, 15f)){
            skipParam.bottomMargin = skipBottomHeight;
        } else {
            skipParam.bottomMargin = minMargin + DensityUtil.dp2px(context, 15f);
            adjusted = true;
            extraOffset = minBottomMargin + DensityUtil.dp2px(context, 15f) - skipBottomHeight;
        }
        Logger.d("mtest", "setFixedHeight");
        // The browser and downloader tiles are squares of the title margin, 180 px at h = 1900.
        // Their backgrounds use a radius computed from half of that value.
        int browserSize = (int)contentTopHeight;
        ViewGroup.LayoutParams browserParam = browserLayout.getLayoutParams();
        browserParam.width = browserSize;
        browserParam.height = browserSize;
        float rr = DensityUtil.dp2px(context, contentTopHeight/2);
        GradientDrawable browserBg = DrawableUtil.createSolid(context, rr, "#fff3e0");
        browserLayout.setBackground(browserBg);

        ViewGroup.LayoutParams downloaderParam = downloaderLayout.getLayoutParams();
        downloaderParam.width = browserSize;
        downloaderParam.height = browserSize;
        GradientDrawable downloaderBg = DrawableUtil.createSolid(context, rr, "#fff3e0");
        downloaderLayout.setBackground(downloaderBg);

        f1 = 0.05263158f;
        // Both tile icons are squares of 100 px at h = 1900.
        int iconSize = (int)(f1*h);
        ViewGroup.LayoutParams browserIconParam = browserIcon.getLayoutParams();
        browserIconParam.width = iconSize;
        browserIconParam.height = iconSize;
        ViewGroup.LayoutParams downloaderIconParam = downloaderIcon.getLayoutParams();
        downloaderIconParam.width = iconSize;
        downloaderIconParam.height = iconSize;

        f1 = 0.23684211f;
        ViewGroup.MarginLayoutParams hintParam = (ViewGroup.MarginLayoutParams)hintLayout.getLayoutParams();
        // Continuing the example, the hint margin is 450 px, or 450 − 42 = 408 when adjusted,
        // which lifts the hint row by half the skip shortfall.
        if (adjusted){
            hintParam.topMargin = (int)(f1*h) - extraOffset/2;
        }else{
            hintParam.topMargin = (int)(f1*h);
        }

        f1 = 0.031578947f;
        f2 = 0.005263158f;
        // At h = 1900 the swipe-up text gets a 10 px top and 60 px bottom margin. Its icon is a 60
        // px square.
        float bottomTipLayoutBottomHeight = f1*h;
        float swipeUpTopMargin = f2*h;
        ViewGroup.MarginLayoutParams swipeUpParam = (ViewGroup.MarginLayoutParams)swipeUpText.getLayoutParams();
        swipeUpParam.topMargin = (int)swipeUpTopMargin;
        swipeUpParam.bottomMargin = (int)bottomTipLayoutBottomHeight;

        ViewGroup.LayoutParams swipeUpIconParam = swipeUpIcon.getLayoutParams();
        swipeUpIconParam.width = swipeUpIconParam.height = (int)bottomTipLayoutBottomHeight;
    }

    /**
     * Sets the bottom margin of the server row. It reads adjusted and extraOffset, so it must run
     * after setFixedHeight; init's order ensures this, and show calls it again through
     * updateLayoutByMode.
     */
    private void updateLinkMargin(){
        int top = DensityUtil.getStatusBarHeight(context);
        int h = DensityUtil.getScreenHeight(context);
        int bottom = DensityUtil.getNavigationBarHeight(context);
        int width = DensityUtil.getScreenWidth(context);
        h = h - top - bottom;
        if (compact){
            float f4 = 0.2513158f;
            ViewGroup.MarginLayoutParams lineParam = (ViewGroup.MarginLayoutParams)vpnLineLayout.getLayoutParams();
            // In compact mode this is 477 px at h = 1900, with no adjustment.
            lineParam.bottomMargin = (int)(f4*h);
        } else {
            float f1 = 0.28421053f;
            ViewGroup.MarginLayoutParams lineParam = (ViewGroup.MarginLayoutParams)vpnLineLayout.getLayoutParams();
            if (adjusted) {
                // In the non-compact example this is 540 + 42 = 582 px, which pushes the row down
                // by the other half of the skip shortfall.
                lineParam.bottomMargin = (int)(h*f1) + extraOffset/2;
            } else {
                lineParam.bottomMargin = (int)(h*f1);
            }
        }
    }

    /**
     * Compact mode shows the bottom spacer and top arrow and hides the skip button; the other mode
     * does the reverse. Runs from both init and show, and each run registers on the bus.
     */
    private void updateLayoutByMode() {
        if (compact) {
            this.bottomView.setVisibility(View.VISIBLE);
            this.arrowTopLayout.setVisibility(View.VISIBLE);
            this.skipLayout.setVisibility(View.GONE);
        } else {
            this.bottomView.setVisibility(View.GONE);
            this.arrowTopLayout.setVisibility(View.GONE);
            this.skipLayout.setVisibility(View.VISIBLE);
        }
        updateLinkMargin();
        BusRegistrar.register(this);
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Does nothing if init bailed out. Re-adds the observer that hide removed, corrects the drawn
     * state from the agent, then refreshes the server labels; refreshVpnLink's handler calls
     * syncVpnState again.
     */
    public void show(boolean compact) {
        if(rootView == null)
            return;
        this.compact = compact;
        updateLayoutByMode();
        VpnManager.getInstance().addObserver(vpnListener, "");

        syncVpnState();
        refreshVpnLink();
        AnalyticsFacade.setUserId("sd_vpn_all_show");
        showHomeBanner();

        if (context instanceof MainActivity) {
            // 隐藏浮动音乐
            ((MainActivity) context).hideFloatMusicView();
        }
    }

    /**
     * Calls the listener first, then removes the observer, tears down the banner for a
     * MainActivity context and leaves the bus. rootView stays attached to parentView, and hiding
     * it is left to the listener or caller.
     */
    public void hide() {
        if(rootView == null)
            return;

        OnHideListener listener = hideListener;
        if(listener != null){

            listener.onHide();
        }
        VpnManager.getInstance().removeObserver(vpnListener);
        if (context instanceof MainActivity) {
            // 恢复浮动音乐
            ((MainActivity) context).restoreFloatMusicView();
            DlBannerAdProxy.Companion.getInstance().removePlacement("vpn_home_banner");
            removeBannerAd();
        }
        BusRegistrar.unregister(this);


    }

    /**
     * Creates the one observer this panel uses. Its private connecting flag records that
     * onConnecting was seen since the last disconnect or error; onError relies on it to decide on
     * the error toast.
     */
    private void initVpnListener() {
        vpnListener = new VpnObserver() {
            private boolean connecting = false;

            @Override
            public void onPrepared() {
                Logger.d("mtest", " onPrepared   VpnServer ");
                // onPrepared and onAuth reset vpnCommand, which cancels any pending delayed
                // disconnect redraw.
                vpnCommand = -1;
            }

            @Override
            public void onAuth(Intent intent) {
                Logger.d("mtest", " onAuth  - ");
                vpnCommand = -1;
            }

            @Override
            public void onConnecting(VpnServer vpnServer) {
                Logger.d("mtest", "VpnDrawer onConnecting   VpnServer ");
                // Set before the isAlive check, so an attempt is tracked even while the panel is
                // detached.
                connecting = true;
                if (!isAlive())
                    return;
                vpnState = VPNStateEnum.CONNECTING;
                updateVpnState(vpnState);
                vpnCommand = cmdConnecting;
            }

            @Override
            public long onPreConnected(VpnServer vpnServer) {
                Logger.d("mtest", "onPreConnected");
                return 0;
            }

            // Starts loading the "connect_succ" ad for the user's country, then plays phase 3. The
            // CONNECTED redraw waits for phase 3 to end rather than happening here.
            @Override
            public void onConnected(VpnServer vpnServer) {
                Logger.d("mtest", " onConnected VpnServer ");

                if (!isAlive())
                    return;
                new AdLoader.Builder(context).setSourceTag(CountryCodes.INSTANCE.getCountryCode(context)).setPlacement("connect_succ").build().load();
                vpnState = VPNStateEnum.CONNECTED;
                playVpnAnim(3);
                vpnCommand = -1;
                refreshVpnLink();

            }

            // Debounces disconnects. Example: a disconnect at t = 0 sets cmdDisconnected, stamps
            // the time and posts a check for t = 1000 ms. If onConnecting sets cmdConnecting
            // before then, the check draws nothing. A second disconnect at t = 400 ms falls inside
            // the window and redraws at once.
            @Override
            public void onDisconnected(VpnServer vpnServer) {
                Logger.d("mtest", "VpnDrawer onDisconnected  needDelayConn: "+needDelayConn);
                if (!isAlive())
                    return;
                boolean isConnState = false;
                if (needDelayConn) {
                    vpnCommand = cmdDisconnected;
                    final long currentTime = System.currentTimeMillis();
                    if (currentTime - lastDisconnectTime >= minDisconnectDelta) {
                        lastDisconnectTime = System.currentTimeMillis();
                        TaskScheduler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d("mtest","after VpnCommadMinDelta  vpn_command == VPN_DISCONN: " + (vpnCommand == cmdDisconnected) +"  life: "+isAlive());
                                if (vpnCommand == cmdDisconnected) {
                                    if (!isAlive())
                                        return;
                                    vpnState = VPNStateEnum.DIS_CONNECTED;
                                    updateVpnState(VPNStateEnum.DIS_CONNECTED);
                                    if (connecting) {
                                        connecting = false;
                                    }
                                }
                                // Cleared whether or not the redraw happened, so the next command
                                // starts from -1.
                                vpnCommand = -1;
                            }
                        }, minDisconnectDelta);
                    } else {
                        isConnState = true;
                    }
                } else {
                    isConnState = true;
                }
                if (isConnState) {
                    vpnState = VPNStateEnum.DIS_CONNECTED;
                    updateVpnState(VPNStateEnum.DIS_CONNECTED);
                    if (connecting) {
                        connecting = false;
                    }
                }

            }

            @Override
            public void onError(int errorCode, String message, VpnServer vpnServer) {
                Logger.d("mtest", " onError");
                // The failure event is logged before the isAlive check, so failures are counted
                // even while the panel is not shown.
                Map<Object, Object> params = new HashMap<>();
                params.put("service", vpnServer == null ? "" : vpnServer.host);
                AnalyticsReporter.logEvent("dl_vpn_connect_manual_fail");

                if (!isAlive())
                    return;
                vpnState = VPNStateEnum.ERROR;
                updateVpnState(VPNStateEnum.ERROR);
                if (connecting) {
                    connecting = false;
                    // The toast appears only for an attempt this observer saw start, on a server
                    // with isDefautretry set, and when the manager has not flagged a manual
                    // disconnect.
                    if (vpnServer != null && vpnServer.isDefautretry && !VpnManager.getInstance().manualDisconnect) {
                        ToastHelper.showMessageById(BaseApplication.getContext(), R.string.vpn_conn_error);
                    }
                }
                vpnCommand = -1;
            }

            @Override
            public void onReconnect() {
                Logger.d("mtest", " onReconnect");
            }

            @Override
            public void onRevoke(VpnServer vpnServer) {
                Logger.d("mtest", "onRevoke");
            }

            @Override
            public void updateByteCount(long in, long out, long diffIn, long diffOut) {

            }

            @Override
            public boolean tryNextServer(VpnServer vpnServer) {
                return false;
            }

            @Override
            public boolean tryNextPort(int errorCode, String message) {
                return false;
            }

        };

        // A single registration at construction. show adds the observer again after hide has
        // removed it.
        VpnManager.getInstance().addObserver(vpnListener, "");

    }

    /**
     * CONNECTED and ERROR both show the start image, refresh the server icon and labels, and hide
     * the progress bar. CONNECTED switches to the end image and link icon. ERROR restores the
     * start image, stops both animations and logs the failure. DIS_CONNECTED resets the same views
     * without logging. CONNECTING hides the start image and starts phase 2 only when no animation
     * is visible, so a running phase 1 is not cut short. Other states only record vpnState.
     */
    private void updateVpnState(VPNStateEnum state) {
        vpnState = state;
        if (VPNStateEnum.CONNECTED == state || VPNStateEnum.ERROR == state) {
            vpnStartImage.setVisibility(View.VISIBLE);

            if (VPNStateEnum.CONNECTED == state) {
                vpnStartImage.setBackgroundResource(R.drawable.vpn_end);
                hintText.setText(ResUtils.getString(context, R.string.vpn_hint_connected));
                hintIcon.setVisibility(View.VISIBLE);
                hintIcon.setBackgroundResource(R.drawable.ic_link_18dp);

            } else {
                vpnStartImage.setBackgroundResource(R.drawable.vpn_start);
                hintText.setText(ResUtils.getString(context, R.string.vpn_hint));
                hintIcon.setVisibility(View.GONE);
                starAnim.cancelAnimation();
                starAnim.setVisibility(View.GONE);
                vpnAnim.cancelAnimation();
                vpnAnim.setVisibility(View.GONE);
                AnalyticsReporter.logEvent("dl_vpn_connect_fail");
            }
            updateVpnIcon(state);

            hintProgress.setVisibility(View.GONE);
        } else if(VPNStateEnum.DIS_CONNECTED == state) {
            vpnStartImage.setVisibility(View.VISIBLE);
            vpnStartImage.setBackgroundResource(R.drawable.vpn_start);
            updateVpnIcon(state);

            if (vpnAnim!=null){
                vpnAnim.cancelAnimation();
                vpnAnim.setVisibility(View.GONE);
            }
            hintText.setText(ResUtils.getString(context, R.string.vpn_hint));
            hintIcon.setVisibility(View.GONE);
            hintProgress.setVisibility(View.GONE);
            starAnim.cancelAnimation();
            starAnim.setVisibility(View.GONE);
        } else if(VPNStateEnum.CONNECTING == state) {
            vpnStartImage.setVisibility(View.GONE);
            hintText.setText(ResUtils.getString(context, R.string.vpn_hint_connecting));
            hintIcon.setVisibility(View.GONE);
            if(vpnAnim.getVisibility() != View.VISIBLE) {
                Logger.d("mtest", "lottieVpn.getVisibility() != View.VISIBLE");
                playVpnAnim(2);
            }
        }
    }
    /**
     * A failed authorization resets the display to disconnected. A successful one changes nothing
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventbusEvents.VpnConnAuthEvent vpnConnAuth) {
        if(vpnConnAuth != null && isAlive() ) {
            if(!vpnConnAuth.authSuc) {
                updateVpnState(VPNStateEnum.DIS_CONNECTED);
            }
        }
    }

    /**
     * Builds the event locally and handles it directly instead of posting it to the bus. A null
     * VpnManager.autoLinkServer or currentServer throws NullPointerException, which the catch
     * swallows, leaving the labels unchanged.
     */
    private void refreshVpnLink() {
        if (!isAlive())
            return;
        try {
            // In auto mode the generic title and hint strings are used. Otherwise the current
            // server's city and description are used. The icon comes from the chosen server either
            // way.
            if (VpnManager.isAutoLink) {
                EventbusEvents.VpnLinkEvent vpnLinkEvent = new EventbusEvents.VpnLinkEvent();
                vpnLinkEvent.icon = VpnManager.autoLinkServer.icon;
                vpnLinkEvent.name = ResUtils.getString(context, R.string.auto_title);
                vpnLinkEvent.desc = ResUtils.getString(context, R.string.auto_link_hint);
                onEvent(vpnLinkEvent);
            } else {
                EventbusEvents.VpnLinkEvent vpnLinkEvent = new EventbusEvents.VpnLinkEvent();
                vpnLinkEvent.icon = VpnManager.currentServer.icon;
                vpnLinkEvent.name = VpnManager.currentServer.city;
                vpnLinkEvent.desc = VpnManager.currentServer.desc;
                onEvent(vpnLinkEvent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty fields keep the text already shown, and isBt toggles the mark badge. The handler ends
     * by syncing the drawn state with the agent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventbusEvents.VpnLinkEvent vpnLink) {
        if(vpnLink != null ) {
            if(!isAlive())
                return;
            String icon = vpnLink.icon;
            String name = vpnLink.name;
            String desc = vpnLink.desc;
            boolean isBt = vpnLink.isBt;

            // While the icon loads, and if it fails, the bundled drawable stays in place as the
            // placeholder.
            if (!TextUtils.isEmpty(icon))
                ImageLoader.loadWithPlaceholder(context, icon, vpnIcon, R.drawable.new_york);

            if (!TextUtils.isEmpty(name))
                vpnNameText.setText(name);
            if (!TextUtils.isEmpty(desc))
                vpnDescText.setText(desc);
            if (isBt)
                markText.setVisibility(View.VISIBLE);
            else
                markText.setVisibility(View.GONE);
            syncVpnState();

        }
    }
    /**
     * Uses pickServer's choice. Three city names map to bundled drawables, and any other city
     * loads its icon path. Without a server or icon, only the background is set. When the
     * "MMKV_KEY_VPN_AUTO" preference is true (the default), generic strings replace the city
     * labels. This can overwrite labels set by a VpnLinkEvent.
     */
    private void updateVpnIcon(VPNStateEnum vpnState) {
        VpnInfo vpnLink = VpnManager.getInstance().pickServer();

        if (vpnLink != null  && !TextUtils.isEmpty(vpnLink.icon)) {
            if ("New York".equals(vpnLink.city) || "San Francisco".equals(vpnLink.city)){
                ImageLoader.loadResource(context, R.drawable.new_york, vpnIcon, R.drawable.new_york);
            }else if("Frankfurt".equals(vpnLink.city)){
                ImageLoader.loadResource(context, R.drawable.frankfurt, vpnIcon, R.drawable.new_york);
            }else {
                ImageLoader.loadWithPlaceholder(context, vpnLink.icon, vpnIcon, R.drawable.new_york);
            }
        } else {
            vpnIcon.setBackgroundResource(R.drawable.new_york);
        }
        // vpn name
        if(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true)) {
            vpnNameText.setText(R.string.vpn_link_name);
            vpnDescText.setText(R.string.vpn_link_desc);
        } else {
            if (vpnLink != null) {
                vpnNameText.setText(vpnLink.city);
                vpnDescText.setText(vpnLink.desc);
                if (vpnLink.isBt == 1) {
                    markText.setVisibility(View.VISIBLE);
                } else {
                    markText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the star animation and sets it to repeat forever, but does not start it; the connect
     * tap calls playAnimation.
     */
    public void initStarAnim(){
        starAnim.setAnimation("vpn_star/star.json");
        starAnim.setImageAssetsFolder("vpn_star/images/");
        starAnim.setRepeatCount(ValueAnimator.INFINITE);
        starAnim.setVisibility(View.VISIBLE);
        starAnim.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Runs one of three phases. Phase 1 plays once, then stops if the agent is connected or hands
     * over to phase 2. Phase 2 loops, and checkVpnAnim runs on every repeat to leave the loop.
     * Phase 3 plays once, then draws CONNECTED and runs finishConnectedAnim. Each phase first
     * clears old listeners and cancels, so an earlier phase's end handler does not fire for the
     * new one. Any other count does nothing.
     */
    private void playVpnAnim(int count){
        if (count==1){
            vpnAnim.removeAllAnimatorListeners();
            vpnAnim.cancelAnimation();
            vpnAnim.setAnimation("vpn/1/1.json");
            vpnAnim.setImageAssetsFolder("vpn/1/images/");
            vpnAnim.setRepeatCount(0);
            vpnAnim.setVisibility(View.VISIBLE);
            vpnAnim.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.d("mtest", "onAnimationStart  1");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.d("mtest", "onAnimationEnd  1");
                    if (VpnAgent.getInstance(context).isConnected()){
                        if (vpnAnim!=null){
                            // Lottie's cancel reports the end again, so the listener goes first.
                            vpnAnim.removeAllAnimatorListeners();
                            vpnAnim.cancelAnimation();
                        }
                    } else {
                        playVpnAnim(2);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    Logger.d("mtest", "onAnimationCancel 1");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    Logger.d("mtest", "onAnimationRepeat 1");
                }
            });
            vpnAnim.playAnimation();
        } else if(count==2){
            vpnAnim.removeAllAnimatorListeners();
            vpnAnim.cancelAnimation();
            vpnAnim.setAnimation("vpn/2/2.json");
            vpnAnim.setImageAssetsFolder("vpn/2/images/");
            // An endless loop. It stops only through checkVpnAnim, updateVpnState or a later
            // playVpnAnim call.
            vpnAnim.setRepeatCount(ValueAnimator.INFINITE);
            vpnAnim.setVisibility(View.VISIBLE);
            vpnAnim.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.d("mtest", "onAnimationStart 2");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.d("mtest", "onAnimationEnd 2");
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    Logger.d("mtest", "onAnimationCancel 2");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    Logger.d("mtest", "onAnimationRepeat 2");
                    checkVpnAnim();
                }
            });
            vpnAnim.playAnimation();
        } else if (count==3){
            vpnAnim.removeAllAnimatorListeners();
            vpnAnim.cancelAnimation();
            vpnAnim.setAnimation("vpn/3/3.json");
            vpnAnim.setImageAssetsFolder("vpn/3/images/");
            vpnAnim.setRepeatCount(0);
            vpnAnim.setVisibility(View.VISIBLE);
            vpnAnim.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.d("mtest", "onAnimationStart 3");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.d("mtest", "onAnimationEnd 3");
                    updateVpnState(VPNStateEnum.CONNECTED);
                    finishConnectedAnim();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    Logger.d("mtest", "onAnimationCancel 3");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    Logger.d("mtest", "onAnimationRepeat 3");
                }
            });
            vpnAnim.playAnimation();
        }
    }

    /**
     * While connecting, nothing changes. When connected, it redraws only if the link icon is
     * hidden; that icon shows only in the CONNECTED drawing, so repeat calls do not redraw.
     * Otherwise only a stale CONNECTING display is reset, and an ERROR display stays.
     */
    private void syncVpnState() {
        if(VpnAgent.getInstance(context).isConnecting()) {
            // still connecting: leave the current state untouched
        }
        else if (VpnAgent.getInstance(context).isConnected()) {
            if(vpnStartImage != null && hintIcon.getVisibility() != View.VISIBLE) {
                updateVpnState(VPNStateEnum.CONNECTED);
            }
        }
        else{
            if(vpnStartImage != null && VPNStateEnum.CONNECTING == vpnState) {
                updateVpnState(VPNStateEnum.DIS_CONNECTED);
            }
        }
    }

    /**
     * Called on each phase 2 repeat. When the agent is connected, it hides the loop and draws
     * CONNECTED. When the agent is neither connecting nor connected, it falls back to
     * syncVpnState.
     */
    private void checkVpnAnim(){
        if(VpnAgent.getInstance(context).isConnecting()) {
            // still connecting: keep the looping animation
        }
        else if (VpnAgent.getInstance(context).isConnected()) {
            Logger.d("mtest", "checkVpnLottie connected");
            if (vpnStartImage != null && vpnStartImage.getVisibility() != View.VISIBLE || vpnAnim.getVisibility() == View.VISIBLE) {
                if (vpnAnim != null) {
                    vpnAnim.cancelAnimation();
                    vpnAnim.removeAllAnimatorListeners();
                    vpnAnim.setVisibility(View.GONE);
                }
            }
            updateVpnState(VPNStateEnum.CONNECTED);
        }
        else{
            syncVpnState();
        }
    }

    /**
     * Stops both animations at once. After 1000 ms, if the panel is still alive and a MainActivity
     * has no dialog showing, it tries the "connected" ad. An AdMob interstitial hides the panel
     * when it is closed. Any other result, including null, hides immediately, as does every other
     * case.
     */
    private void finishConnectedAnim(){
        if (vpnAnim!=null){
            vpnAnim.removeAllAnimatorListeners();
            vpnAnim.cancelAnimation();
            vpnAnim.setVisibility(View.GONE);
        }
        if (starAnim!=null){
            starAnim.removeAllAnimatorListeners();
            starAnim.cancelAnimation();
            starAnim.setVisibility(View.GONE);
        }
        TaskScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdAnalytics.INSTANCE.logShowExpected("connected");
                if (!isAlive())
                    return;
                if (context instanceof MainActivity && !((MainActivity) context).isDialogShowing()) {
                    AdItem ad = new DlAdShowHelper.Builder((MainActivity) context).withSourceTag(CountryCodes.INSTANCE.getCountryCode(context)).withPlacements("connected").build().showAd();
                    if (ad instanceof AdmobInterstitialAd) {
                        ad.listener = new AdListenerAdapter() {
                            @Override
                            public void onAdClosed() {
                                VpnDrawer.this.hide();
                            }

                        };
                        ad.isReady();
                    } else {
                        VpnDrawer.this.hide();
                    }
                } else {
                    VpnDrawer.this.hide();
                }
            }
        }, 1000);
    }

    /**
     * Only a non-manual reset draws the disconnected state. A manual one is left to the observer
     * callbacks.
     */
    public void resetState(boolean isManualVpn) {
        if(!this.isAlive())
            return;

        if(!isManualVpn){
            vpnState = VPNStateEnum.DIS_CONNECTED;
            updateVpnState(VPNStateEnum.DIS_CONNECTED);
        }
    }

    /**
     * False when init bailed out, the view is detached or the context is no longer alive.
     * Callbacks check it before touching any view.
     */
    private boolean isAlive(){
        return rootView != null && parentView !=null && LifecycleUtil.isAttached(rootView) && LifecycleUtil.isContextAlive(context);
    }

    /**
     * Invoked at the start of hide, before the observer, banner and bus subscription are removed.
     */
    public interface OnHideListener{
        void onHide();
    }
    private void onBannerHeight(int h) {
    }

    /**
     * Accepts every placement.
     */
    @Override
    public boolean canShow(String placement) {
        return true;
    }

    @Override
    public void onAdRemoved(AdItem ad) {
    }

    /**
     * The same string used in showHomeBanner's analytics and in hide's removePlacement call.
     */
    @Override
    public String getPlacement() {
        return "vpn_home_banner";
    }
}
