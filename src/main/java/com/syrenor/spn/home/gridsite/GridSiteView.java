/*
 * Hosts a paged, draggable grid of shortcut sites inside a vertical layout. A SessionListener
 * watches the frequent-visit DAO of the current session. Its onChanged filters the query results
 * by a pref flag and either builds the grid on the first result or replaces the existing adapter's
 * model on later ones. Settings events call rebindSession, which moves the listener to a new
 * session when the session has changed. The page and edit queries delegate to the grid and fall
 * back to defaults until it exists. GridSiteViewAdapter reads the listener and the dot indicator
 * back through the package accessors.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FrequentVisitDao;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.event.SettingObservable;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.BusRegistrar;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.Chain;
import com.sysatro.chain.ChainHandle;
import com.sysatro.lifecycle.StateTracker;
import com.sysatro.observe.FlowObserver;
import com.calmeto.main.home.bean.EventbusEvents;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import us.zaltemex.common.cache.Prefs;

public final class GridSiteView extends LinearLayout {
    private GridSiteAdapter gridSiteAdapter;
    private DragGridView gridView;


    /**
     * This initializer runs after the LinearLayout constructor and before the constructor body, so
     * getContext is already set and the listener exists when the body registers it.
     */
    private SessionListener sessionListener = createSessionListener(DaoProvider.instance.getSession());
    private DotIndicatorView dotIndicator;

    public GridSiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setClipChildren(false);
        // A tap on the layout outside the grid leaves drag mode.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                DragGridView dragGridView = GridSiteView.this.gridView;
                if (dragGridView != null) {
                    dragGridView.tryCollapseDrag();
                }
            }
        });
        // This registration is what later triggers onChanged, which builds the grid.
        sessionListener.getSession().getFrequentVisitDao().registerObserver((FrequentVisitDao.FrequentVisitQuery) sessionListener);
        SettingObservable obs = SettingObservable.INSTANCE;
        FlowObserver observer;
        // Rebinds the grid to the current DAO session whenever settings change
        final class SessionChangeHandler extends Lambda implements Function2 {
            @Override
            public Object invoke(Object handle, Object event) {
               onEvent((ChainHandle<Unit>) handle, (SettingObservable.UserInfoEvent) event);
               return Unit.INSTANCE;
            }

            public final void onEvent(ChainHandle<Unit> handle, SettingObservable.UserInfoEvent event) {
               rebindSession();
            }

            SessionChangeHandler() {
               super(2);
            }
         }
        observer = new FlowObserver<>(new SessionChangeHandler());
        RequestExtensionsKt.asMain(observer);
        // Like the session listener, the observer is tied to a StateTracker bound to this view and
        // its context.
        RequestExtensionsKt.withLifecycle(observer, (new StateTracker()).bindContext(getContext()).bindView(this));
        obs.addObserver(observer);
    }


    private final SessionListener createSessionListener(DaoSession session) {
        SessionListener listener = new SessionListener(session);
        RequestExtensionsKt.asMain(listener);
        RequestExtensionsKt.withLifecycle(listener, (new StateTracker()).bindContext(this.getContext()).bindView(this));
        return listener;
    }

    private final void rebindSession() {
        DaoSession newSession = DaoProvider.instance.getSession();
        // A settings change that keeps the same session does nothing.
        if (!Intrinsics.areEqual(newSession, this.sessionListener.getSession())) {
            // The old listener is unregistered first, so the old session stops updating this grid.
            this.sessionListener.getSession().getFrequentVisitDao().unregisterObserver((FrequentVisitDao.FrequentVisitQuery) this.sessionListener);
            if (DaoProvider.instance.isCurrentSession(newSession)) {
                // For the current session, FrequentVisit rows whose operation equals the FirstType
                // id are deleted through runWithoutListener before the new listener is registered.
                newSession.getFrequentVisitDao().queryBuilder().where(FrequentVisitDao.FrequentVisitProperties.properties.getOperationProperty().eq(ItemType.FirstType.INSTANCE.getId())).build().link(newSession.getFrequentVisitDao().rxDeleteEntities()).runWithoutListener(null);
            }

            // GridSiteViewAdapter.getDao reads this field, so the adapter follows the new session.
            this.sessionListener = this.createSessionListener(newSession);
            this.sessionListener.getSession().getFrequentVisitDao().registerObserver((FrequentVisitDao.FrequentVisitQuery) this.sessionListener);
        }
    }

    private final void buildGridView(final List<GridSiteItem> items) {
        DragGridView gv = new DragGridView(this.getContext());
        gv.setEnableVerticalDropOver(true);
        // Cell width -1, the shared GridCellView height, at most five columns and no top or side
        // padding.
        gv.setUserCellWidth(-1);
        gv.setUserCellHeight(GridCellView.Companion.getHeight());
        gv.setCellMaxColumnCount(5);
        gv.setUserPaddingTop(0);
        gv.setUserLeftRightPadding(0);
        gv.setClickEffectiveArea(new EffectiveAreaClick(gv));
        GridSiteViewAdapter adp = new GridSiteViewAdapter(gv, gv.getContext(), gv, this, items);
        adp.getMGridSiteModel().clear();
        ArrayList<GridSiteItem> filteredItems = new ArrayList<>();
        // When the flag is true (also the default when unset) every item is kept; when it is
        // false, items with spanX 1 are dropped. onChanged applies the same rule before calling
        // here, so filtering again changes nothing.
        if (Prefs.getBoolean("mmkv_key_need_show_tt", true)) {
            for (GridSiteItem gridSiteItem : items) {
                filteredItems.add(gridSiteItem);
            }
        } else {
            // Items with a span of 1 are hidden unless the flag allows them
            for (GridSiteItem gridSiteItem : items) {
                if (gridSiteItem.getSpanX() != 1) {
                    filteredItems.add(gridSiteItem);
                }
            }
        }

        adp.getMGridSiteModel().addAll(filteredItems);
        int i = 0;

        // Orders are reassigned 0, 1, 2… in display order, and each item is reported with its
        // position, except the entry whose URL is the show-all tag.
        for (GridSiteItem gridSiteItem : adp.getMGridSiteModel()) {
            int orderCnt = i++;
            gridSiteItem.setOrder(orderCnt);
            ReportPayload.ReportEvent.Segment reportEvent = new ReportPayload.ReportEvent.Segment();
            reportEvent.setAction(String.valueOf(orderCnt));
            reportEvent.setTitle(gridSiteItem.getTitle());
            reportEvent.setUrl(gridSiteItem.getUrl());
            reportEvent.setHost(UrlUtils.getHost(gridSiteItem.getUrl()));
            if (!Intrinsics.areEqual(reportEvent.getUrl(), "show_all_grid_item_tag")) {
                AnalyticsFacade.registerListener("sd_browser_shortcut_show", reportEvent);
            }
        }

        this.gridSiteAdapter = (GridSiteAdapter) adp;
        GridSiteAdapter adapter = this.gridSiteAdapter;
        if (adapter != null) {
            gv.setAdapter((DragGridAdapter) adapter);
            // The all-sites guide event is posted each time the grid is built while the
            // guide_all_sites flag is false.
            if (!Prefs.getBoolean("guide_all_sites")) {
                BusRegistrar.post(new EventbusEvents.AllSitesGuideShowEvent());
            }
        }

        this.gridView = gv;
        // The grid fills this layout in both directions.
        this.addView(gv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * False until the grid has been built.
     */
    public final boolean isEditing() {
        return this.gridView == null ? false : this.gridView.isDragging();
    }

    public final boolean exitEditMode() {
        return this.gridView == null ? false : this.gridView.tryCollapseDrag();
    }

    public final void backToFirstPage() {
        if (this.gridView != null) {
            this.gridView.scrollToFirstPage();
        }
    }

    public final boolean hasPreviousPage() {
        DragGridView dragGridView = this.gridView;
        // False with no grid or on the first page.
        int curIndex = dragGridView != null ? dragGridView.getCurPagerIndex() : 0;
        return curIndex != 0;
    }

    public final boolean hasNextPage() {
        DragGridView dragGridView = this.gridView;
        int curIndex = dragGridView != null ? dragGridView.getCurPagerIndex() : 0;
        DragGridView pagedView = this.gridView;
        // With no grid, the index and the count are both 0, so 0 is compared with -1 and the
        // result is true; with 3 pages it is false only on page 2.
        return curIndex != (pagedView != null ? pagedView.getTotalPagerCount() : 0) - 1;
    }

    public final boolean isDragging() {
        // Reports the grid's isTouchInside, and false before the grid exists.
        return this.gridView == null ? false : this.gridView.isTouchInside();
    }


    public final GridSiteAdapter getMGridSiteAdapter() {
        return this.gridSiteAdapter;
    }

    public final void setMGridSiteAdapter(GridSiteAdapter gridSiteAdapter) {
        this.gridSiteAdapter = gridSiteAdapter;
    }

    final SessionListener getSessionListener() {
        return this.sessionListener;
    }

    /**
     * May be null; GridSiteViewAdapter checks it before each use.
     */
    final DotIndicatorView getDotIndicator() {
        return this.dotIndicator;
    }

    /**
     * Frequent-visit query whose results drive the grid; it keeps the session it was made for,
     * which rebindSession compares against.
     */
    final class SessionListener extends FrequentVisitDao.FrequentVisitQuery {
        private final DaoSession session;

        public final DaoSession getSession() {
            return this.session;
        }

        @Override
        public void onChanged(List<? extends GridSiteItem> added, List<? extends GridSiteItem> updated, List<? extends GridSiteItem> removed) {
            // The added, updated and removed lists are not read; the full entity list is filtered
            // again on every call.
            List<GridSiteItem> entities = this.getEntities();
            ArrayList<GridSiteItem> filteredItems = new ArrayList<>();

            if (Prefs.getBoolean("mmkv_key_need_show_tt", true)) {
                for (GridSiteItem element : entities) {
                    filteredItems.add(element);
                }
            } else {
                for (GridSiteItem element : entities) {
                    if (element.getSpanX() != 1) {
                        filteredItems.add(element);
                    }
                }
            }

            // The first result builds the grid; later results replace the adapter's model in place
            // and call onSizeReady so the grid lays out again.
            GridSiteAdapter adapter = GridSiteView.this.getMGridSiteAdapter();
            if (adapter != null) {
                adapter.getMGridSiteModel().clear();
                adapter.getMGridSiteModel().addAll(filteredItems);

                DragGridView dragGridView = GridSiteView.this.gridView;
                if (dragGridView != null) {
                    dragGridView.onSizeReady();
                }
            } else {
                GridSiteView.this.buildGridView(filteredItems);
            }
        }

        @Override
        public Chain<Object, List<GridSiteItem>> createQuery() {
            // The query is the favourite-list flow linked to a favourites sync for this listener's
            // session.
            return GridSiteManager.instance.getFavoriteListFlow().link(GridSiteManager.instance.syncFavorites(this.session, true));
        }

        public SessionListener(DaoSession session) {
            super();
            this.session = session;
        }
    }
}
