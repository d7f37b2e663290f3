/*
 * Builds the browser's home tab page. The page inflates its layout, fills four site lists from
 * JSON assets and links the adult section's hide and expand buttons to stored preferences. It
 * passes every touch event both to a SwipeNavigator and to the normal FrameLayout handling. A
 * swipe moves the current tab back or forward only while the site grid is dragged past its first
 * or last page. Each draw paints a background drawable only across the band the grid covers.
 * Attaching to a window logs a show event and may request a light status bar.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.util.StatusBarUtils;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.home.gridsite.GridSiteView;
import com.syrenor.spn.home.gridsite.NormalSiteAdapter;
import com.syrenor.spn.home.gridsite.NormalSiteCellEntity;
import com.syrenor.spn.home.gridsite.NormalSiteManager;
import com.syrenor.spn.locationbar.UrlBarLayout;
import com.syrenor.spn.tab.StoreNode;
import com.syrenor.spn.tab.TabContent;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.syrenor.spn.tab.BrowserTab;
import com.syrenor.spn.ui.CallLinearLayout;
import com.common.unit.google.GoogleControlHolder;
import com.common.unit.ui.EventBus;

import free.speedvpn.video.downloader.R;

import java.util.List;

import us.zaltemex.common.cache.DeviceInfo;
import us.zaltemex.common.cache.Prefs;

public final class HomePager extends FrameLayout implements TabContent {
    private final CallLinearLayout fullLayout;
    private final GridSiteView gridSiteView;
    private final RecyclerView adultSiteView;
    private final RecyclerView musicSiteView;
    private final RecyclerView movieSiteView;
    private final RecyclerView otherSiteView;
    private final TextView hideAdultBtn;
    private final ImageView expandAdultBtn;
    private final HomeBarController homeUrlBar;
    /**
     * Scratch rectangle that computeVisibleRect refills on every draw, so dispatchDraw allocates
     * no Rect per frame.
     */
    private final Rect boundsRect = new Rect();
    private final Drawable backgroundDrawable;
    private final View statusBarView;
    /**
     * Set as the last step of the constructor; both touch methods call it without a null check.
     */
    private SwipeNavigator touchHandler;
    /**
     * The full list is kept so updateAdultSiteAdapter can switch between showing every entry and
     * showing only the first eight.
     */
    private final List<NormalSiteCellEntity> adultSiteList;
    /**
     * The constructor never sets this, so it stays null until setRlTop is called.
     */
    private RelativeLayout rlTop;

    public final CallLinearLayout getFullLayout() {
        return this.fullLayout;
    }

    public final GridSiteView getGridSiteView() {
        return this.gridSiteView;
    }

    public final RecyclerView getAdultSitView() {
        return this.adultSiteView;
    }

    public final RecyclerView getMusicSiteView() {
        return this.musicSiteView;
    }

    public final RecyclerView getMovieSiteView() {
        return this.movieSiteView;
    }

    public final RecyclerView getOtherSiteView() {
        return this.otherSiteView;
    }

    public final TextView getHideAdultBtn() {
        return this.hideAdultBtn;
    }

    public final ImageView getExpandAdultBtn() {
        return this.expandAdultBtn;
    }

    public final HomeBarController getHomeUrlBar() {
        return this.homeUrlBar;
    }

    public final View getStatusBarView() {
        return this.statusBarView;
    }

    public final RelativeLayout getRlTop() {
        return this.rlTop;
    }

    public final void setRlTop(RelativeLayout relativeLayout) {
        this.rlTop = relativeLayout;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        // Runs on every attach, so each time the page is shown again it logs another event.
        AnalyticsFacade.logEventContext(AppContextHolder.getApp(), "sdj_browser", "show", "homepage");

        // Each step of the chain may give null: no tab, no node, or a node that is not a
        // StoreNode. A null view type fails the equality check, so the status bar is left as it
        // was.
        BrowserTab currentTab = TabController.INSTANCE.getCurrentTab();
        TabNode currentNode = currentTab != null ? currentTab.getCurrentNode() : null;
        StoreNode storeNode = currentNode instanceof StoreNode ? (StoreNode) currentNode : null;

        if (Intrinsics.areEqual(storeNode != null ? storeNode.getViewType() : null, StoreNode.ViewType.DefaultViewType.instance)) {
            StatusBarUtils.INSTANCE.setLightStatusBar(AppContextHolder.getApp(), true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The navigator sees the event first so it can track the gesture. Because either side
        // returning true makes this view intercept, the children, such as the grid, lose the rest
        // of the gesture.
        boolean first = this.touchHandler.onInterceptTouchEvent(ev);
        boolean second = super.onInterceptTouchEvent(ev);

        // 两个方法分别执行, 再用 | 合并结果
        boolean result = first | second;

        return  result;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true from either handler keeps the later events of this gesture coming to this
        // view.
        boolean first = this.touchHandler.onTouchEvent(event);
        boolean second = super.onTouchEvent(event);

        // 两个方法分别执行, 再用 | 合并结果
        boolean result = first | second;

        return result;
    }

    /**
     * True only while the grid is being dragged and has no previous page, meaning the user is
     * pulling beyond the first page. CanGoBackCheck uses this as its first condition.
     */
    private boolean canScrollUp() {
        if (this.gridSiteView.isDragging()) {
            return !this.gridSiteView.hasPreviousPage();
        } else {
            return false;
        }
    }

    /**
     * The mirror of canScrollUp: true only while the grid is dragged on its last page.
     * CanGoForwardCheck depends on it.
     */
    private boolean canScrollDown() {
        if (this.gridSiteView.isDragging()) {
            return !this.gridSiteView.hasNextPage();
        } else {
            return false;
        }
    }

    // vertical range of gridSiteView, adjusted by the scroll of its ancestors up to this view
    private void computeVisibleRect(Rect rect) {
        // Starts with the grid's edges in its parent's coordinates, minus its own scroll. Each
        // ancestor below this view then adds its top minus its scroll. Example: a grid top of 100
        // inside a parent at top 40 scrolled by 30 gives 100 + 40 - 30 = 110.
        int top = this.gridSiteView.getTop() - this.gridSiteView.getScrollY();
        int bottom = this.gridSiteView.getBottom() - this.gridSiteView.getScrollY();
        ViewParent nextParent = this.gridSiteView.getParent();

        ViewGroup parent = nextParent instanceof ViewGroup ? (ViewGroup) nextParent : null;
        // The walk stops on reaching this view, or on a parent that is not a ViewGroup.
        for (; parent != null && !Intrinsics.areEqual(parent, this); parent = nextParent instanceof ViewGroup ? (ViewGroup) nextParent : null) {
            top += parent.getTop() - parent.getScrollY();
            bottom += parent.getTop() - parent.getScrollY();
            nextParent = parent.getParent();
        }

        // The horizontal range is always the full width; only top and bottom come from the grid.
        rect.set(0, top, this.getWidth(), bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing here, before super.dispatchDraw, puts the drawable above the plain background
        // colour but below every child.
        this.computeVisibleRect(this.boundsRect);
        this.backgroundDrawable.setBounds(0, this.boundsRect.top, this.getWidth(), this.boundsRect.bottom);
        this.backgroundDrawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * The result is whatever the grid's exitEditMode call returns; no scroll position is read
     * here.
     */
    public boolean hasScrolledContent() {
        return this.gridSiteView.exitEditMode();
    }

    /**
     * The section is hidden when any one of three holds: the device has a China SIM, the switch
     * flag is set, or the cloud flag is false. Example: no China SIM, switch false, cloud true
     * gives false, so the section stays visible.
     */
    private final boolean shouldShowAdultPrompt() {
        boolean isChinaSim = DeviceInfo.isChinaSim(getContext());
        boolean needShowSwitch = Prefs.getBoolean("mmkv_key_need_show_ses_content_switch");
        boolean needShowCloud = Prefs.getBoolean("mmkv_key_need_show_ses_content_cloud");
        return isChinaSim || needShowSwitch || !needShowCloud;
    }

    /**
     * The true path comes from the hide button. It stores the switch flag, so
     * shouldShowAdultPrompt returns true on later page builds, and it notifies listeners. The
     * false path, used by the constructor, only hides the views.
     */
    private final void hideAdultSection(boolean withAnimation) {
        if (withAnimation) {
            Prefs.putBoolean("mmkv_key_need_show_ses_content_switch", true);
            Prefs.putBoolean("mmkv_key_need_show_ses_content",false);
            this.sendAdultSwitchNotify(true);
        }

        // The title is looked up on each call rather than kept in a field; the hide button itself
        // stays visible.
        View title = this.findViewById(R.id.adult_title);
        title.setVisibility(GONE);
        this.adultSiteView.setVisibility(GONE);
        this.expandAdultBtn.setVisibility(GONE);
    }

    /**
     * Sends one local broadcast inside the app process and one EventBus post. The only caller
     * passes true.
     */
    private final void sendAdultSwitchNotify(boolean notify) {
        Intent intent = new Intent();
        intent.setAction("action_adult_ses_switch_notify");
        intent.putExtra("extra_adult_ses_refresh_notify", notify);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
        EventBus.post(new GoogleControlHolder.Placeholder());
    }

    /**
     * Lists of eight entries or fewer are never swapped, so they keep the full adapter set in the
     * constructor. Example: with 12 sites, collapsed shows entries 0 to 7 through subList, and
     * expanded shows all 12.
     */
    private final void updateAdultSiteAdapter(boolean isExpand) {
        if (this.adultSiteList.size() > 8) {
            if (isExpand) {
                this.adultSiteView.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(this.adultSiteList)));
            } else {
                this.adultSiteView.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(this.adultSiteList.subList(0, 8))));
            }
        }

    }

    /**
     * Turning off change animations stops the list from cross-fading items when they are rebound.
     * Only the adult list gets this.
     */
    private final void setChangeAnimFalse(RecyclerView view) {
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) view.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

    }

    /**
     * No work happens in these tab callbacks; the page sets itself up in the constructor and in
     * onAttachedToWindow.
     */
    public void onTabSelected() {


    }

    public void onPageShown() {

    }

    public void onPageHidden() {

    }

    public boolean canGoBack() {
        return canGoBackView();
    }

    public boolean canGoForward() {
        return canGoForwardView();
    }

    /**
     * The home page never blocks switching to another tab.
     */
    public boolean isTabSwitchable() {

        return true;
    }

    /**
     * The pager is its own content view, so the tab system adds this object directly.
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * The order matters here. The layout must be inflated before any findViewById, and
     * adultSiteList must be set before updateAdultSiteAdapter. Each final field is assigned
     * exactly once below.
     */
    public HomePager(Context context, AttributeSet attrs) {

        super(context, attrs);

        // This colour fills the whole view, under the drawable band that dispatchDraw paints.
        this.setBackgroundResource(R.color.g6_d);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        int layoutId = R.layout.home_page_layout;
        // attachToRoot is true, so the inflated children become direct children of this
        // FrameLayout.
        inflater.inflate(layoutId, (ViewGroup)this, true);
        View view = this.findViewById(R.id.full_content_ly);
        this.fullLayout = (CallLinearLayout)view;
        view = this.findViewById(R.id.grid_site_view_layout);
        this.gridSiteView = (GridSiteView)view;
        view = this.findViewById(R.id.adult_site_view);
        RecyclerView it = (RecyclerView)view;
        List<NormalSiteCellEntity> sites = NormalSiteManager.getInstance().loadSites("gridsite/normal_site_adult.json");
        this.adultSiteList = sites;
        it.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(this.adultSiteList)));
        this.setChangeAnimFalse(it);
        this.adultSiteView = it;
        view = this.findViewById(R.id.music_site_view);
        it = (RecyclerView)view;
        sites = NormalSiteManager.getInstance().loadSites("gridsite/normal_site_music.json");
        it.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(sites)));
        this.musicSiteView = it;
        view = this.findViewById(R.id.movie_site_view);
        it = (RecyclerView)view;
        sites = NormalSiteManager.getInstance().loadSites("gridsite/normal_site_movies_and_tv.json");
        it.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(sites)));
        this.movieSiteView = it;
        view = this.findViewById(R.id.other_site_view);
        it = (RecyclerView)view;
        sites = NormalSiteManager.getInstance().loadSites("gridsite/normal_site_other.json");
        it.setAdapter((RecyclerView.Adapter) (new NormalSiteAdapter(sites)));
        this.otherSiteView = it;
        view = this.findViewById(R.id.hide_adult_site_view);
        TextView hideBtn = (TextView)view;
        // The button shows a long toast, then hides the section and saves that choice.
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context toastContext = HomePager.this.getContext();
                Context stringContext = HomePager.this.getContext();
                Toast.makeText(toastContext, (CharSequence)stringContext.getString(R.string.toast_turn_off_adult_content), Toast.LENGTH_LONG).show();
                HomePager.this.hideAdultSection(true);
            }
        });
        this.hideAdultBtn = hideBtn;
        view = this.findViewById(R.id.adult_site_expand);
        ImageView expandBtn = (ImageView)view;
        // Restores the stored expand state. The default false means collapsed, which shows at most
        // eight sites.
        expandBtn.setSelected(Prefs.getBoolean("mmkv_key_expand_adult_site", false));
        this.updateAdultSiteAdapter(expandBtn.isSelected());
        // A 180 degree rotation marks the expanded state; the click handler repeats the same
        // steps, so restored and clicked states look the same.
        expandBtn.setRotation(expandBtn.isSelected() ? 180.0F : 0.0F);
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Toggles the state, saves it, rebuilds the adapter and turns the arrow, keeping
                // all three in step.
                it.setSelected(!it.isSelected());
                Prefs.putBoolean("mmkv_key_expand_adult_site", it.isSelected());
                HomePager.this.updateAdultSiteAdapter(it.isSelected());
                it.setRotation(it.isSelected() ? 180.0F : 0.0F);
            }
        });
        this.expandAdultBtn = expandBtn;
        // This must come after expandAdultBtn is assigned, because hideAdultSection hides that
        // field.
        if (this.shouldShowAdultPrompt()) {
            this.hideAdultSection(false);
        }

        view = this.findViewById(R.id.url_bar_layout);
        // The second controller argument is passed as null.
        this.homeUrlBar = new HomeBarController((UrlBarLayout)view, (HomePagerNew) null);
        Resources resources = this.getResources();
        int drawableId = R.drawable.home_pager_bg;
        Drawable drawable = resources.getDrawable(drawableId);
        this.backgroundDrawable = drawable;
        view = this.findViewById(R.id.status_bar_space);
        View statusBar = view;
        // The status bar spacer is always hidden on this page.
        statusBar.setVisibility(View.GONE);
        this.statusBarView = statusBar;
        // The measure callback is a no-op, so the layout's measure hook does nothing here.
        this.fullLayout.setMeasureBeforeCall(NoOpMeasureCallback.INSTANCE);
        FrameLayout container = (FrameLayout) this;
        SwipeNavigator navigator = new SwipeNavigator(container);
        final class CanGoBackCheck extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return this.isBackReady();
            }

            /**
             * The current tab is read on every call, not when the navigator is built. Example:
             * dragging on the first grid page while the tab has history gives true.
             */
            public final boolean isBackReady() {
                boolean scrollUpReady = HomePager.this.canScrollUp();
                if (scrollUpReady) {
                    BrowserTab tab = TabController.INSTANCE.getCurrentTab();
                    if (tab != null && tab.canGoBack()) {
                        return true;
                    }
                }
                return false;
            }

            CanGoBackCheck() {
                super(0);
            }
        }
        navigator.setCanGoBack(new CanGoBackCheck());

        final class CanGoForwardCheck extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return this.isForwardReady();
            }

            /**
             * The same as isBackReady, but for the last grid page and the tab's forward history.
             */
            public final boolean isForwardReady() {
                boolean scrollDownReady = HomePager.this.canScrollDown();
                if (scrollDownReady) {
                    BrowserTab tab = TabController.INSTANCE.getCurrentTab();
                    if (tab != null && tab.canGoForward()) {
                        return true;
                    }
                }
                return false;
            }

            CanGoForwardCheck() {
                super(0);
            }
        }
        navigator.setCanGoForward(new CanGoForwardCheck());
        // Both swipe directions go to shared singleton actions; SwipeBackAction moves the tab
        // controller back.
        navigator.setCanSlide(GestureSwipeCheck.INSTANCE);
        navigator.setOnSwipeBack(SwipeBackAction.INSTANCE);
        navigator.setOnSwipeForward(SwipeForwardAction.INSTANCE);
        // Assigned last, once the navigator's predicates and actions are all set.
        this.touchHandler = navigator;
    }


}
