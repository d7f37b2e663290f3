/*
 * Shows a two-column list of websites grouped under category headers. It opens either for browsing
 * or, in add mode, for picking a site to add. onCreate reads the mode, init styles the toolbar and
 * the list container, and setupList sets up the grid, adapter and click handling before asking
 * SiteDataHelper to load sites. When the load callback returns, loadSiteTypes builds the category
 * list. For each category, groupSitesByType then appends that category's sites in order and
 * removes them from the loaded list. siteList is the one list that both the adapter and spanSizeOf
 * read.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.StatusBarUtils;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.dao.gen.SiteSummary;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.home.search.SiteDataHelper;
import com.syrenor.spn.home.sitegrid.SiteGridAdapter;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.DrawableUtil;
import com.calmeto.main.home.bean.NameValue;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.google.gson.Gson;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import us.zaltemex.common.cache.Prefs;

public class AddGridSiteActivityNew extends SwipeBackActivity {
    private DaoSession session;
    private RecyclerView recyclerView;
    private ArrayList<GridSiteItem> siteList = new ArrayList<GridSiteItem>();
    private SiteGridAdapter siteAdapter;
    private RelativeLayout rvContainer;
    private SiteDataHelper sitePresenter;
    /**
     * Selects the click behaviour; it stays false when the launching intent has no extra.
     */
    private boolean isAdd = false;
    /**
     * Category names, each paired with either a String logo URL or an Integer drawable id;
     * loadSiteTypes appends to it and handles both value types.
     */
    private ArrayList<NameValue> siteTypes = new ArrayList<NameValue>();
    private Toolbar toolbar;

    public static void start(Context context, boolean isAdd) {
        // A null context makes this a silent no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AddGridSiteActivityNew.class);
        intent.putExtra("isAdd", isAdd);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested first because window features must be set before the
        // content view is installed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        StatusBarUtils.INSTANCE.makeStatusBarTransparent(getWindow());
        setContentView(R.layout.activity_add_grid_site_new);
        sitePresenter = new SiteDataHelper();
        session = DaoProvider.instance.getSession();
        Intent intent = getIntent();
        if (intent != null) {
            isAdd = intent.getBooleanExtra("isAdd", false);
        }
        toolbar = findViewById(R.id.add_grid_sit_toolbar);
        rvContainer = findViewById(R.id.rlRv);
        recyclerView = findViewById(R.id.rv);
        init();
        // The all-sites click event is logged only when browsing, not in add mode.
        if (!isAdd) {
            AnalyticsReporter.logEvent("allsite_click");
        }
        AnalyticsFacade.setUserId("sd_browser_allsites_show");
    }


    private void init() {
        // The status bar is made transparent in onCreate, so the toolbar height becomes the status
        // bar height plus 56dp to keep its content below the bar; a 24px bar at density 2 gives 24
        // + 112 = 136px.
        toolbar.getLayoutParams().height = StatusBarUtils.INSTANCE.getStatusBarHeight(this) + AppHelper.dp2px(this, 56f);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        // GradientDrawable radii come in x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded by 12.
        float[] radii = {12.0F, 12.0F,
                12.0F, 12.0F,
                0, 0, 0, 0};
        GradientDrawable gd = DrawableUtil.createRoundDrawable(this, radii, "#fffafafa", "", 0);
        rvContainer.setBackground(gd);
        setupList();
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * Category headers (showTitle) and spacer rows (showLogo) take both spans of the two-column
     * grid and so fill a whole row; a plain site has neither flag, takes one span and sits two to
     * a row.
     */
    private int spanSizeOf(int position) {
        int spanSize = 2;
        if (!siteList.get(position).isShowTitle()) {
            if (!siteList.get(position).isShowLogo()) {
                spanSize = 1;
            }
        }
        return spanSize;
    }

    private void setupList() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return spanSizeOf(i);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // siteList is handed over while still empty; loadSiteTypes fills the same field later.
        siteAdapter = new SiteGridAdapter(this, sitePresenter, session, siteList, isAdd);
        recyclerView.setAdapter(siteAdapter);
        siteAdapter.setItemClickListener(new SiteGridAdapter.ItemClickListener() {
            @Override
            public void onSiteClicked(GridSiteItem site, int position, TextView mSuggest) {
                if (site == null) {
                    return;
                }
                // In add mode the tap goes to bindSiteTag along with the item's suggestion view;
                // the success event is sent and the screen closed only when its callback reports
                // the chosen site.
                if (isAdd) {
                    sitePresenter.bindSiteTag(session, site, mSuggest, new SiteDataHelper.SiteCallback() {
                        @Override
                        public void onSiteSelected(GridSiteItem site) {
                            ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                            segment.setAction("allsites");
                            segment.setTitle(site.getTitle());
                            segment.setUrl(site.getUrl());
                            segment.setHost(UrlUtils.getHost(site.getUrl()));
                            AnalyticsFacade.registerListener("sd_browser_shortcut_addsuc", segment);
                            finish();
                        }
                    });
                } else {
                    // In browse mode the tapped position is sent as the action, the URL is opened
                    // in a tab tagged with the all-sites source, and the screen closes at once.
                    ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                    segment.setAction(String.valueOf(position));
                    segment.setArrt(site.getType());
                    segment.setTitle(site.getTitle());
                    segment.setUrl(site.getUrl());
                    segment.setHost(UrlUtils.getHost(site.getUrl()));
                    AnalyticsFacade.registerListener("sd_browser_allsites_click", segment);
                    AnalyticsReporter.logEventWithParam("dl_browser_shortcut_click", "website", site.getUrl());
                    TabController.instance.loadUrlInTab(site.getUrl(), false, false, TabNode.SourceType.AllSitesSource.instance);
                    finish();
                }
            }
        });
        // Loading runs only while siteList is empty; an empty list is passed to loadSites with the
        // adapter, and the list the callback returns feeds loadSiteTypes.
        if (siteList.size() <= 0) {
            ArrayList<GridSiteItem> data = new ArrayList<>();
            sitePresenter.loadSites(siteAdapter, AddGridSiteActivityNew.this, data, new SiteDataHelper.DataCallback() {
                @Override
                public void onDataLoaded(ArrayList<GridSiteItem> data) {
                    loadSiteTypes(data);
                }
            });
        }
    }

    private void loadSiteTypes(ArrayList<GridSiteItem> data) {
        // Null or empty loaded data leaves siteList untouched, so no headers are built.
        if (data == null || data.size() <= 0) {
            return;
        }
        String s_site_type_config = Prefs.getString("mmkv_key_all_site_type_config", null);
        // With no stored config, nine built-in categories are used, each with a drawable resource
        // id as its value.
        if (s_site_type_config == null) {
            siteTypes.add(new NameValue("Download", R.drawable.ic_get_app));
            siteTypes.add(new NameValue("Social", R.drawable.ic_social));
            siteTypes.add(new NameValue("Video", R.drawable.ic_local_movies));
            siteTypes.add(new NameValue("Entertainment", R.drawable.ic_entertainment));
            siteTypes.add(new NameValue("Music", R.drawable.ic_music));
            siteTypes.add(new NameValue("News", R.drawable.ic_news));
            siteTypes.add(new NameValue("Sports", R.drawable.ic_sports));
            siteTypes.add(new NameValue("Shopping", R.drawable.ic_shopping));
            siteTypes.add(new NameValue("Tools", R.drawable.ic_tools));
        } else {
            try {

                // Otherwise the pref holds a JSON array; Gson maps each object to a SiteSummary
                // that supplies a title and a logo URL string. A JSONException ends parsing, and
                // categories added before it are kept.
                JSONArray jsonArray1 = new JSONArray(s_site_type_config);

                for (int i = 0; i < jsonArray1.length(); i++) {

                    JSONObject jsonObject1 = (JSONObject) jsonArray1.get(i);

                    SiteSummary tabs = new Gson().fromJson(jsonObject1.toString(), SiteSummary.class);
                    siteTypes.add(new NameValue(tabs.getTitle(), tabs.getLogoUrl()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // siteList is rebuilt from scratch: a header per category, then its sites, then a spacer.
        siteList.clear();
        GridSiteItem gridSiteItem;
        // A scratch list reused by each groupSitesByType call to record matching indexes.
        ArrayList<Integer> perIndex = new ArrayList<Integer>();
        for (int i = 0; i < siteTypes.size(); i++) {
            gridSiteItem = new GridSiteItem();
            gridSiteItem.setType(siteTypes.get(i).name);
            gridSiteItem.setTitle(siteTypes.get(i).name);
            // The value's runtime type decides whether the header gets a remote logo URL or a
            // local icon.
            if (siteTypes.get(i).value instanceof String) {
                gridSiteItem.setLogoUrl((String) siteTypes.get(i).value);
            } else if (siteTypes.get(i).value instanceof Integer) {
                gridSiteItem.setIcon((Integer) siteTypes.get(i).value);
            }
            gridSiteItem.setShowTitle(true);
            siteList.add(gridSiteItem);
            // isLast is true only for the final category, so no spacer follows it.
            groupSitesByType(siteTypes.get(i).name, perIndex, data, (i == siteTypes.size() - 1 ? true : false));
        }
    }

    // ArrayList<Integer> perIndex 每次查找的sintes.get(i)中的位置，并记录在这个参数中
    private void groupSitesByType(String typeName, ArrayList<Integer> perIndex, ArrayList<GridSiteItem> sites, boolean isLast) {
        // Cleared on each call, so it holds only this category's matching indexes, in ascending
        // order.
        perIndex.clear();
        List<GridSiteItem> tmp = new ArrayList<GridSiteItem>();
        for (int i = 0; i < sites.size(); i++) {
            if (typeName.equals(sites.get(i).getType())) {
                perIndex.add(i);
                tmp.add(sites.get(i));
                //这里排序必须是要的，因为原data是没排序的，给siteList添加除了功能跟标题的数据外，其他都是排序好的
                Collections.sort(tmp, (o1, o2) -> compareOrder(o1, o2));
            }
        }
        // Matching sites go straight after the header that loadSiteTypes added just before this
        // call.
        siteList.addAll(tmp);
        // Each removal shifts later elements left by one, so the j-th stored index is reduced by
        // j: matches at 1, 3 and 4 are removed at 1, 2 and 2. The subtraction yields an int, so
        // remove(int index) is called, not remove(Object). Removed sites cannot match a later
        // category, and sites of no listed type stay in the list without being shown.
        for (int j = 0; j < perIndex.size(); j++) {
            sites.remove(perIndex.get(j) - j);
        }
        if (isLast == false) {
            // The spacer is an otherwise empty item flagged showLogo, which spanSizeOf gives a
            // full row.
            GridSiteItem cacheSiteItem = new GridSiteItem();
            cacheSiteItem.setShowLogo(true);
            siteList.add(cacheSiteItem);
        }
    }

    /**
     * Orders ascending: orders 3 and 5 give -2, so 3 comes first. If reading either order throws,
     * the pair is treated as equal.
     */
    private static int compareOrder(GridSiteItem o1, GridSiteItem o2) {
        int a = 0, b = 0;
        try {
            a = o1.getOrder();
            b = o2.getOrder();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return a - b;
    }
}
