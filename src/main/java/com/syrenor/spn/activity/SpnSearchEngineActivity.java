/*
 * Shows ten check rows, one per search engine, and keeps at most one of them checked to match the
 * selected engine. The constructor and onResume load the current engine from SearchEngineHelper
 * into selectedEngine, and updateEngineSelection draws its check mark. A click on an unchecked row
 * replaces selectedEngine, redraws the marks and stores the choice through
 * AppPreferences.setSearchEngineType. updateEngineSelection also sets the shared
 * SuggestFetcher.useGoogle flag, which ends true only when Google is chosen. Row theming and the
 * page background are applied once in onCreate through setupCheckItems.
 */
package com.syrenor.spn.activity;

import android.os.Bundle;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.util.ThemeColors;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.locationbar.SearchEngineHelper;
import com.syrenor.spn.ui.CommonCheckItemView;
import com.syrenor.spn.ui.TitleLayout;
import com.calmeto.main.search.suggest.SuggestFetcher;

import free.speedvpn.video.downloader.R;

public final class SpnSearchEngineActivity extends BaseSplashActivity implements View.OnClickListener {
    /**
     * Single shared instance of the Companion holder, which has no members of its own; the marker
     * constructor only delegates to the private one.
     */
    public static final SpnSearchEngineActivity.Companion Companion = new SpnSearchEngineActivity.Companion((DefaultConstructorMarker)null);
    private static final int ENGINE_MODE_FLAG = 61;
    /**
     * Engine whose row is checked and which onClick stores. It is set from SearchEngineHelper at
     * construction and on every resume, and by onClick when an unchecked row is tapped.
     */
    private SearchEngineHelper.SearchEngine selectedEngine;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Back action handed to the title bar as a Kotlin Function0; invoking it closes this
        // screen and returns Unit.
        class BackClickAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                this.finishActivity();
                return Unit.INSTANCE;
            }

            public final void finishActivity() {
                SpnSearchEngineActivity.this.finish();
            }

            BackClickAction() {
                super(0);
            }
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_search_engine);
        ((TitleLayout)this.findViewById(R.id.title_bar)).setTitle(this.getResources().getString(R.string.url_select_engine));
        ((TitleLayout)this.findViewById(R.id.title_bar)).setBackClickListener((Function0)(new BackClickAction()));
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_google_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view)).setOnClickListener(this);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view)).setOnClickListener(this);
        // Only theming happens here. The check marks are drawn by onResume, which the platform
        // runs after onCreate.
        this.setupCheckItems();
    }

    /**
     * Tapping a row that is already checked returns at once, so nothing is redrawn or stored
     * again; any other listed row replaces selectedEngine. Every id that does not return,
     * including the back id and ids not listed, reaches the redraw and store after the switch.
     */
    @Override
    public void onClick(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        int viewId = v.getId();
        switch(viewId) {
            case R.id.search_engine_duckduckgo_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.DuckDuckGo.INSTANCE;
                break;
            case R.id.search_engine_shenma_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Shenma.INSTANCE;
                break;
            case R.id.search_engine_google_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_google_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Google.INSTANCE;
                break;
            case R.id.search_engine_qihoo_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Engine360.INSTANCE;
                break;
            case R.id.search_engine_yahoo_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Yahoo.INSTANCE;
                break;
            case R.id.search_engine_bing_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Bing.INSTANCE;
                break;
            case R.id.search_engine_baidu_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Baidu.INSTANCE;
                break;
            case R.id.search_engine_wiki_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Wikipedia.INSTANCE;
                break;
            case R.id.search_engine_twitter_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.Twitter.INSTANCE;
                break;
            case R.id.search_engine_youtube_view:
                if(((CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view)).getCheckState()) {
                    return;
                }

                this.selectedEngine = SearchEngineHelper.SearchEngine.YouTube.INSTANCE;
                break;
            // Closes the screen, then still falls through to the redraw and store below with the
            // unchanged selection.
            case R.id.title_layout_back_bg:
                this.finish();
                break;
        }

        // Redraws the marks and the Google suggestion flag first, then persists the same engine in
        // AppPreferences.
        this.updateEngineSelection(this.selectedEngine);
        AppPreferences.INSTANCE.setSearchEngineType(this.selectedEngine);
    }

    /**
     * Tests engine against each engine's INSTANCE in turn; on a match it clears all ten rows, then
     * makes that row's check visible and checked. useGoogle is reset first, so it stays true only
     * for Google. An engine matching none of the ten, null included, leaves every row as it was
     * but still turns useGoogle off.
     */
    private final void updateEngineSelection(SearchEngineHelper.SearchEngine engine) {
        SuggestFetcher.useGoogle = false;
        if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.DuckDuckGo.INSTANCE)) {
            // All rows are cleared before one is checked, so at most one row stays checked.
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Engine360.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Baidu.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Google.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_google_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_google_view)).setCheckState(true);
            // Only this branch turns Google suggestions on; the reset at the top turns them off
            // for every other engine.
            SuggestFetcher.useGoogle = true;
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Yahoo.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Wikipedia.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Bing.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Shenma.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.Twitter.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view)).setCheckState(true);
        } else if(Intrinsics.areEqual(engine, SearchEngineHelper.SearchEngine.YouTube.INSTANCE)) {
            this.clearCheckStates();
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view)).setCheckVisibility(View.VISIBLE);
            ((CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view)).setCheckState(true);
        }

    }

    /**
     * Unchecks every row but leaves check visibility untouched; updateEngineSelection then makes
     * the chosen row visible and checked.
     */
    private final void clearCheckStates() {
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_google_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view)).setCheckState(false);
        ((CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view)).setCheckState(false);
    }

    /**
     * Applies the day theme to all ten rows and paints the root content view with the first entry
     * of the theme background colours.
     */
    private final void setupCheckItems() {
        this.refreshCheckItems(new CommonCheckItemView[]{(CommonCheckItemView)this.findViewById(R.id.search_engine_duckduckgo_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_youtube_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_qihoo_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_baidu_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_google_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_bing_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_shenma_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_yahoo_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_twitter_view), (CommonCheckItemView)this.findViewById(R.id.search_engine_wiki_view)});
        View contentView = this.findViewById(R.id.content);
        contentView.setBackgroundColor(ThemeColors.backgroundColors[0]);
    }

    /**
     * Walks the rows in order. The try wraps the whole loop, so an exception from one row is
     * printed and the rows after it stay unthemed. An empty array does nothing.
     */
    private final void refreshCheckItems(CommonCheckItemView... items) {
        try {
            CommonCheckItemView[] itemArray = items;
            int index = 0;

            for(int count = items.length; index < count; ++index) {
                CommonCheckItemView item = itemArray[index];
                item.applyDayTheme();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads selectedEngine from SearchEngineHelper and redraws the marks. This also covers
        // the first display after onCreate, which draws no marks itself.
        this.updateEngineSelection(this.selectedEngine = SearchEngineHelper.INSTANCE.getCurrentEngine());
    }

    /**
     * Seeds selectedEngine with the current engine, so the field holds it before any resume or
     * click.
     */
    public SpnSearchEngineActivity() {
        this.selectedEngine = SearchEngineHelper.INSTANCE.getCurrentEngine();
    }

}
