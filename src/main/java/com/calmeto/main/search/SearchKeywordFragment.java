/*
 * Builds the keyword panel of the search screen from three parts: the search history, an
 * "interested" keyword block and, when a stored flag allows it, a pager of hot-keyword tabs.
 * Clicks on history and interested keywords go to searchListener, and the pager adapter receives
 * the same listener. Data comes from the SearchHistory and SearchDataCache singletons. A local
 * broadcast receiver, registered in onViewCreated and unregistered in onDestroyView, redraws the
 * interested block, rebuilds the tab pager or drops a tab. Any touch or scroll inside the panel
 * hides the soft keyboard.
 */
package com.calmeto.main.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.syrenor.util.KeyboardUtils;
import com.common.unit.ui.NetworkUtil;
import com.common.unit.AnalyticsReporter;
import com.calmeto.main.home.bean.ChannleBean;
import com.calmeto.main.search.adapter.SearchPagerAdapter;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.search.suggest.SearchHistory;
import com.calmeto.main.search.view.HotSearchListener;
import com.calmeto.main.search.view.SearchLayout;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.DebugLog;
import us.zaltemex.common.cache.Prefs;

public class SearchKeywordFragment extends Fragment {

    private String keyword;
    /**
     * Index of the pager page to select after the tab adapter is set. It is read from the
     * arguments and stays 0 when there are none.
     */
    private int defaultSelect;
    /**
     * Tabs in the fixed order hot, movie, music. The pager adapter, the page-change listener and
     * the remove broadcast all share this list. It stays null when the show-download-button flag
     * is false.
     */
    private ArrayList<ChannleBean> hotTabChannels;

    private ViewPager tabPager;
    private SearchPagerAdapter tabAdapter;

    private RelativeLayout historyHeader;
    private SearchLayout historyLayout;
    private ImageView historyDeleteButton;

    private RelativeLayout interestedHeader;
    private SearchLayout interestedLayout;
    private ImageView interestedHideButton;
    /**
     * Set by refreshInterested and read in onDestroyView to log whether the interested block was
     * ever filled.
     */
    private boolean interestedLoaded = false;

    /**
     * History and interested clicks read this field at click time. The pager adapter instead gets
     * whatever value the field holds when setupHotTabPager runs.
     */
    public HotSearchListener searchListener;
    private RefreshReceiver refreshReceiver;
    private IntentFilter intentFilter;
    /**
     * Keeps unregisterRefreshReceiver from unregistering a receiver that was never registered, or
     * one that was already unregistered.
     */
    private boolean receiverRegistered;
    private Context mContext;
    private Runnable pendingKeywordCheck = new Runnable() {
        @Override
        public void run() {
            checkKeywordEmpty();

        }
    };

    /**
     * defaultSelect goes into the fragment arguments rather than a field, so Android restores it
     * when it recreates the fragment.
     */
    public static SearchKeywordFragment newInstance(int defaultSelect) {
        Bundle args = new Bundle();
        args.putInt("defaultSelect", defaultSelect);
        SearchKeywordFragment fragment = new SearchKeywordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            defaultSelect = getArguments().getInt("defaultSelect", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_keyword, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same view context is used later to unregister, so the receiver is removed from the
        // same LocalBroadcastManager it was added to.
        mContext = view.getContext();
        registerRefreshReceiver();

    }

    /**
     * Nothing is registered when no context has been captured, and receiverRegistered then stays
     * false.
     */
    private void registerRefreshReceiver() {
        if (mContext != null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("action_handle_refresh_hot_key");
            intentFilter.addAction("action_handle_refresh_interested_key");
            intentFilter.addAction("action_handle_remove_hot_search");
            refreshReceiver = new RefreshReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(refreshReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver == null || mContext == null || !receiverRegistered) {
            return;
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(refreshReceiver);
        receiverRegistered = false;
    }

    /**
     * Sends each of the three local actions to its handler. The hot-key action rebuilds only the
     * adapter from the current hotTabChannels, not the tab list itself. The remove action takes
     * effect only when tabs exist, and it drops tabs whose key equals the "key" extra. A missing
     * extra matches no tab.
     */
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if ("action_handle_refresh_interested_key".equals(action)) {
                refreshInterested();
            } else if ("action_handle_refresh_hot_key".equals(action)) {
                setupHotTabPager();
            } else if ("action_handle_remove_hot_search".equals(action) && hotTabChannels != null && hotTabChannels.size() > 0) {

                String keyData = intent.getStringExtra("key");
                for (int i = 0; i < hotTabChannels.size(); i++) {
                    if (hotTabChannels.get(i).key.equals(keyData)) {
                        hotTabChannels.remove(i);
                        tabAdapter.notifyDataSetChanged();
                    }
                }
            }


        }
    }

    private void initViews(View view) {

        NestedScrollView nestedScrollView = view.findViewById(R.id.nestedncrollview);
        // Returning false lets the scroll view still handle the touch after the keyboard is
        // hidden.
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View scrollView = v;
                KeyboardUtils.hideKeyboard(scrollView);
                return false;
            }
        });

        // View.setOnScrollChangeListener exists only from API 23, so on older devices only the
        // touch listener hides the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nestedScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    View scrollView = v;
                    KeyboardUtils.hideKeyboard(scrollView);
                }
            });
        }

        historyLayout = view.findViewById(R.id.searchHistory);
        tabPager = view.findViewById(R.id.viewPager);
        historyDeleteButton = view.findViewById(R.id.historyDel);
        historyHeader = view.findViewById(R.id.history_header);
        // Clearing hides both the header and the list. refreshHistory shows them again once
        // history is non-empty.
        historyDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchHistory.getInstance().clearHistory();
                historyHeader.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
            }
        });

        // Only the header depends on whether history is empty; the list's visibility is left as
        // inflated.
        if (SearchHistory.getInstance().getHistory() != null && SearchHistory.getInstance().getHistory().size() > 0) {
            historyHeader.setVisibility(View.VISIBLE);
        } else {
            historyHeader.setVisibility(View.GONE);
        }
        historyLayout.setData(SearchHistory.getInstance().getHistory());
        historyLayout.setOnItemTitleClickListener(new SearchLayout.ItemTitleClickListener() {
            @Override
            public void onItemTitle(String title) {
                if (searchListener != null) {
                    searchListener.onKeywordSearch(title, "history");
                }
            }
        });
        // Both branches clear the items and reload the same history list. Only the hide flag
        // differs: showing more turns hiding off, and showing less turns it on.
        historyLayout.setOnMoreClickListener(new SearchLayout.MoreClickListener() {
            @Override
            public void onShowMore(boolean isShow) {
                if (isShow) {
                    historyLayout.clearItems();
                    historyLayout.setHide(false);
                    historyLayout.setData(SearchHistory.getInstance().getHistory());
                } else {
                    historyLayout.clearItems();
                    historyLayout.setHide(true);
                    historyLayout.setData(SearchHistory.getInstance().getHistory());
                }
            }
        });

        // The interested views must be bound before refreshInterested can run a few lines below,
        // because it writes to them.
        initInterestedViews(view);

        initHotTabs();
        // When cached interested titles exist they are shown at once. Otherwise loading is
        // started, and the header stays as inflated until an interested-refresh broadcast calls
        // refreshInterested.
        List<String> interestedData = SearchDataCache.getInstance().getInterestedTitles();
        if (interestedData != null && interestedData.size() > 0) {
            refreshInterested();
        } else {
            SearchDataCache.getInstance().loadSuggestKeys();
        }


    }

    private void initHotTabs() {
        // When the flag is false, hotTabChannels stays null. setupHotTabPager and the remove
        // broadcast then do nothing.
        if (!Prefs.getBoolean("mmkv_key_need_show_download_button")) {
            return;
        }
        hotTabChannels = new ArrayList<>();
        // A tab is shown when online or when cached hot keys exist for it
        if (NetworkUtil.isNetworkAvailable(DvbApplication.getContext()) || SearchDataCache.getInstance().getHotkeyList("adultcatetag") != null) {
            ChannleBean hotTab = new ChannleBean();
            hotTab.title = ResourceUtil.getString(R.string.search_tab_hot_query);
            hotTab.key = "adultcatetag";
            hotTabChannels.add(hotTab);
        }

        if (NetworkUtil.isNetworkAvailable(DvbApplication.getContext()) || SearchDataCache.getInstance().getHotkeyList("moviecatetag") != null) {
            ChannleBean movieTab = new ChannleBean();
            movieTab.title = ResourceUtil.getString(R.string.tab_movie);
            movieTab.key = "moviecatetag";
            hotTabChannels.add(movieTab);
        }

        if (NetworkUtil.isNetworkAvailable(DvbApplication.getContext()) || SearchDataCache.getInstance().getHotkeyList("musiccatetag") != null) {
            ChannleBean musicTab = new ChannleBean();
            musicTab.title = ResourceUtil.getString(R.string.music);
            musicTab.key = "musiccatetag";
            hotTabChannels.add(musicTab);
        }

        setupHotTabPager();
    }

    /**
     * Each call builds a new adapter on the child fragment manager from the current tab list.
     * Calls return early with no tabs or with the flag off.
     */
    private void setupHotTabPager() {
        if (!Prefs.getBoolean("mmkv_key_need_show_download_button")) {
            return;
        }
        if (hotTabChannels == null || hotTabChannels.size() == 0) {
            return;
        }
        //Tab list
        tabAdapter = new SearchPagerAdapter(getChildFragmentManager(), hotTabChannels, searchListener);
        tabPager.setAdapter(tabAdapter);
        tabPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View viewPager = v;
                KeyboardUtils.hideKeyboard(viewPager);
                return false;
            }
        });
        tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is bounds-checked against the list, and each tab key maps to the
                // hot, movie or music analytics name. An unknown key logs only the debug line.
                String tabKey = position >= 0 && position < hotTabChannels.size() ? hotTabChannels.get(position).key : null;
                if ("adultcatetag".equals(tabKey)) {
                    AnalyticsReporter.logEventWithParam("search_page_view_scroll", "tab_name", "hot");
                } else if ("moviecatetag".equals(tabKey)) {
                    AnalyticsReporter.logEventWithParam("search_page_view_scroll", "tab_name", "movie");
                } else if ("musiccatetag".equals(tabKey)) {
                    AnalyticsReporter.logEventWithParam("search_page_view_scroll", "tab_name", "music");
                }

                DebugLog.debug("onPageSelected", "onPageSelected position:" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // With at most three tabs, a limit of three pages on each side keeps every tab page alive
        // while the user swipes.
        tabPager.setOffscreenPageLimit(3);
        tabPager.setCurrentItem(defaultSelect);

    }

    private void initInterestedViews(View view) {
        interestedHeader = view.findViewById(R.id.interested_header);
        interestedLayout = view.findViewById(R.id.interested_content);
        interestedHideButton = view.findViewById(R.id.interested_hide);
        interestedHideButton.setOnClickListener(v -> onInterestedHideClick(v));
        interestedLayout.setOnItemTitleClickListener(title -> onGuessItemClick(title));
        interestedLayout.setOnMoreClickListener(isShow -> onInterestedMoreClick(isShow));
    }

    /**
     * The selected state means folded. It is stored under the preference that refreshInterested
     * reads, so the fold survives redraws. A folded block is logged as "notview".
     */
    private void onInterestedHideClick(View view) {
        interestedHideButton.setSelected(!interestedHideButton.isSelected());
        Prefs.putBoolean("key_fold_interested_view", interestedHideButton.isSelected());
        interestedLayout.setVisibility(interestedHideButton.isSelected() ? View.GONE : View.VISIBLE);
        AnalyticsReporter.logEventWithParam("website_home_interest_module_click", "status", interestedHideButton.isSelected() ? "notview" : "view");
    }

    private void onGuessItemClick(String title) {
        if (searchListener != null) {
            searchListener.onKeywordSearch(title, "guess");
        }
    }

    /**
     * This mirrors the history more-toggle: the same interested list is reloaded, and only the
     * hide flag changes.
     */
    private void onInterestedMoreClick(boolean isShow) {
        if (isShow) {
            interestedLayout.clearItems();
            interestedLayout.setHide(false);
            interestedLayout.setData(SearchDataCache.getInstance().getInterestedTitles());
        } else {
            interestedLayout.clearItems();
            interestedLayout.setHide(true);
            interestedLayout.setData(SearchDataCache.getInstance().getInterestedTitles());
        }
    }

    /**
     * Always shows the header and re-reads the cached titles. The list is then hidden or shown
     * from the stored fold preference, which defaults to unfolded.
     */
    private void refreshInterested() {
        interestedLayout.setData(SearchDataCache.getInstance().getInterestedTitles());
        interestedHeader.setVisibility(View.VISIBLE);
        Boolean hide = Prefs.getBoolean("key_fold_interested_view", false);
        if (hide) {
            interestedHideButton.setSelected(true);
            interestedLayout.setVisibility(View.GONE);
        } else {
            interestedHideButton.setSelected(false);
            interestedLayout.setVisibility(View.VISIBLE);
        }

        interestedLoaded = true;
    }

    /**
     * The receiver is tied to the view's lifetime, so it is removed here before it could touch
     * views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterRefreshReceiver();
        AnalyticsReporter.logEventWithParam("website_home_interest_module_view", "status",
                interestedLoaded ? "view" : "notview");
    }

    private void checkKeywordEmpty() {
        if (TextUtils.isEmpty(keyword)) {
        }
    }

    public void setSearchListener(HotSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Meant for callers after the view exists, since it writes to the history views directly. A
     * non-empty history re-shows both the header and the list and reloads them unhidden. An empty
     * one hides only the header.
     */
    public void refreshHistory() {
        if (SearchHistory.getInstance().getHistory() != null && SearchHistory.getInstance().getHistory().size() > 0) {
            historyHeader.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.VISIBLE);
            historyLayout.clearItems();
            historyLayout.setHide(false);
            historyLayout.setData(SearchHistory.getInstance().getHistory());
        } else {
            historyHeader.setVisibility(View.GONE);
        }
    }


}
