/*
 * Drives the home search screen: a text field whose typing fetches live suggestions, a child
 * keyword fragment shown below the bar, and a single doSearch entry point that either opens a URL
 * or runs a word search through the tab controller. Typed text flows through the TextWatcher into
 * SuggestFetcher, whose first reply is parsed into plain suggestion rows and then possibly
 * extended by a second server lookup before the adapter is filled on the list's thread. Every path
 * to a search (keyboard action, search icon, suggestion tap, keyword fragment callback) ends in
 * doSearch. The window's soft-input mode is switched to resize while the fragment is attached and
 * back to no adjustment on detach. On each resume the clipboard is checked for a URL-like value
 * not offered before.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.util.KeyboardUtils;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.SpnStats;
import com.syrenor.spn.browser.BrowserEventReporter;
import com.syrenor.spn.locationbar.customedittext.CustomEditText;
import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.report.ReportPayload;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ResUtils;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.search.SearchCopyDialog;
import com.calmeto.main.search.SearchKeywordFragment;
import com.calmeto.main.search.UnicodeEscapeDecoder;
import com.calmeto.main.search.adapter.SuggestAdapter;
import com.calmeto.main.search.bean.SugSearchBean;
import com.calmeto.main.search.suggest.ClipboardReader;
import com.calmeto.main.search.suggest.SearchHistory;
import com.calmeto.main.search.suggest.SuggestFetcher;
import com.calmeto.main.search.view.HotSearchListener;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalretra.urls.UrlParams;
import org.jalretra.urls.YoutubeUrls;

import us.zaltemex.common.cache.DebugLog;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.SharedPrefs;

/**
 * Both the embedded listeners and the view click handler call back into doSearch, so the fields
 * below must be set by initViews before any of them can fire.
 */
public class FragmentSearch extends Fragment implements View.OnClickListener{

    /**
     * Read from the arguments in onViewCreated; no other shown code reads it.
     */
    private boolean showHotSites;
    private CustomEditText searchEditText;
    private ImageView backIcon;
    private ImageView searchIcon;
    private ImageView clearIcon;
    private TextView cancelText;
    private TextView searchButton;
    private RelativeLayout layout;
    private ImageView downIcon;
    private RecyclerView sugList;
    private SuggestAdapter sugAdapter;
    private Context context;

    /**
     * Hot query passed in the arguments; it becomes the field's hint, and an empty submit falls
     * back to the hint text as the search words.
     */
    private String hotQuery;

    private LottieAnimationView lottieUrlBar;
    /**
     * Child fragment placed in R.id.common_content_layout; it is replaced with a new instance in
     * several places, and doSearch refreshes its history after a word search.
     */
    private SearchKeywordFragment keywordFragment;

    /**
     * Callback run by handleBack, which the back icon and the cancel text both use to close the
     * screen.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Resize mode lets the window shrink when the keyboard opens so the bar and suggestion list
     * stay visible above it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Clears the stored context and puts the window back to no adjustment so the host screen is
     * not left in resize mode.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Read from the arguments with a default of false; no other shown code reads it.
     */
    private boolean fromGuide;

    @Override
    public void onHiddenChanged(boolean isHid) {
        super.onHiddenChanged(isHid);
    }
    /**
     * Reports that the search page was shown, with "home" as its source, once per fragment
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        BrowserEventReporter.INSTANCE.reportSearchPageShow("home");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }

    /**
     * Arguments are read before initViews because initViews uses hotQuery as the hint.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null){
            hotQuery = getArguments().getString("home_show_hot_query");
            fromGuide = getArguments().getBoolean("is_from_guide", false);
            showHotSites = getArguments().getBoolean("extra_show_hot_sites", false);
            String tag = getArguments().getString("tag");
            // Only the tags "website" and "video" send a page-view event; any other tag, or none,
            // sends nothing.
            if("website".equals(tag)){
                AnalyticsReporter.reportEvent("search_page_view","source","home_website");
            }else if("video".equals(tag)){
                AnalyticsReporter.reportEvent("search_page_view","source","home_vide");
            }
        }

        // Pushes the root below the status bar by its height; a height of 0 or a missing margin
        // params object leaves the layout unchanged.
        int statusBarHeight = DensityUtil.getStatusBarHeight(context);
        if (statusBarHeight > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params != null) {
                params.topMargin = statusBarHeight;
            }
        }
        prepareLayout();
        initViews(view);

        // First keyboard request, 100 ms after setup; initViews posts another at 500 ms.
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(searchEditText);
            }
        }, 100);

        // If something has switched the window back to no adjustment, tapping the field restores
        // resize mode before the keyboard shows.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("mtest", "searchText onClick ");
                if(requireActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING){
                    requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });

        // Counter is keyed per server version, so it restarts at 0 for each version. It rises by
        // one per view while it is 3 or less, so it stops at 4: views read 0, 1, 2, 3 and store 1,
        // 2, 3, 4.
        String key = ServerApi.getVersion(DvbApplication.getContext())+"rate_us_to_search";
        int count = Prefs.getInt(key,0);
        if(count <= 3){
            Prefs.putInt(key,count +1);
        }

        finishSetup();
    }

    private void finishSetup() {
    }


    private void prepareLayout() {
    }

    /**
     * Binds the bar's views, then wires the suggestion list, touch, text, and editor listeners,
     * and finally shows the keyword fragment and queues the keyboard.
     */
    private void initViews(View rootView) {
        layout = rootView.findViewById(R.id.url_bar_layout);
        searchEditText = layout.findViewById(R.id.searchText);
        backIcon = layout.findViewById(R.id.backIcon);
        searchIcon = layout.findViewById(R.id.searchIcon);
        clearIcon = layout.findViewById(R.id.searchClear);
        cancelText = layout.findViewById(R.id.tvCancel);
        searchButton = layout.findViewById(R.id.tvSearch);
        downIcon = layout.findViewById(R.id.downIcon);
        lottieUrlBar = layout.findViewById(R.id.url_bar_lottie);
        // Tints the clear icon with ARGB 0x3D000000, a translucent black.
        Drawable orignalDrawable = AppHelper.getDrawable(context, R.drawable.ic_icon_cancel_orignal);
        orignalDrawable.setTint(0x3D000000);
        clearIcon.setImageDrawable(orignalDrawable);
        // Starts in the empty-text state: cancel shown, search button and clear icon hidden,
        // matching setClearIconVisible(false).
        cancelText.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        searchButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        downIcon.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        sugList = rootView.findViewById(R.id.sugList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        sugList.setLayoutManager(layoutManager);

        sugAdapter = new SuggestAdapter(context);
        // A suggestion tap searches with source "suggest" and hides the list; a fill action only
        // puts the words into the field, which then triggers a new suggestion fetch through the
        // TextWatcher.
        sugAdapter.setListener(new SuggestAdapter.SuggestListener() {
            @Override
            public void onSearch(String str, String where) {
                doSearch(str,"suggest");
                sugList.setVisibility(View.GONE);
            }

            @Override
            public void onFillQuery(String words, String type) {
                searchEditText.setText(words);
            }
        });
        sugList.setAdapter(sugAdapter);
        // On touch, the keyword fragment is put back in place unless it is already the top visible
        // child, and the animated bar and download icon are hidden.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Fragment fragment = getTopVisibleFragment();
                if(!(fragment instanceof SearchKeywordFragment)){
                    keywordFragment = new SearchKeywordFragment();
                    keywordFragment.setSearchListener(new HotSearchListener() {
                        @Override
                        public void onKeywordSearch(String query, String from) {
                            doSearch(query,from);
                        }
                    });
                    hideLottieAnimation();
                    downIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    getChildFragmentManager().beginTransaction().replace(R.id.common_content_layout, keywordFragment)
                            .commitAllowingStateLoss();
                }
                searchEditText.requestFocus();
                searchEditText.setCursorVisible(true);
                // Returns false so the touch still reaches the field's own handling, such as
                // cursor placement and the click listener.
                return false;
            }
        });
        // Each text change starts a new suggestion request; there is no cancelling of earlier
        // requests, so replies may arrive in any order.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(s == null || s.length() == 0){
                    sugList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLog.logMessage("sug onTextChanged 11");
                // Non-empty text swaps cancel for the search button and shows the clear icon;
                // empty text hides the suggestion list and stops here.
                setClearIconVisible(s.length() > 0);
                if(s == null || s.length() == 0){
                    sugList.setVisibility(View.GONE);
                    return;
                }
                DebugLog.logMessage("sug onTextChanged" + s.toString());
                // Two-step lookup: the first reply supplies plain suggestion rows (type 0), and
                // only if at least one exists is a second server request made for an optional rich
                // row.
                SuggestFetcher.getInstance().fetchSuggestions(s.toString(), new DefaultRequestCallback() {
                    @Override
                    public void onResponse(String resData) {
                        try {
                            if(TextUtils.isEmpty(resData)){
                                return;
                            }
                            // Takes the text after the first "[" up to the next comma as the
                            // echoed query. For a reply starting ["ab",["abc"]] this gives the
                            // first element "ab" in its quotes.
                            String temp = resData.substring(resData.indexOf("[") + 1);
                            String title = temp.substring(0, temp.indexOf(","));
                            title = UnicodeEscapeDecoder.decodeUnicodeString(title);
                            // Any exception from indexOf returning -1 in the substring calls is
                            // caught by the outer try and simply drops this reply.
                            if(TextUtils.isEmpty(title) || TextUtils.isEmpty(s.toString())){
                                return;
                            }
                            // The reply is used only if, with spaces removed, the echoed title
                            // contains the typed text or the other way round, which discards
                            // replies for older input.
                            if(title.replace(" ","").contains(s.toString().replace(" ", "")) ||
                                    s.toString().replace(" ","").contains(title.replace(" ", ""))){
                                String result = UnicodeEscapeDecoder.decodeUnicodeString(resData);
                                if(TextUtils.isEmpty(result)){
                                    return;
                                }
                                try {
                                    List<SugSearchBean> items = new ArrayList<>();
                                    // useGoogle selects between parsing a nested array of strings
                                    // and parsing a JSON array of objects with a "phrase" field.
                                    if(SuggestFetcher.useGoogle){
                                        String temp2 = resData.substring(resData.indexOf("[") + 1);
                                        // Picks the text between the second "[" and the first "]",
                                        // the inner suggestion array. For ["ab",["abc","abd"]]
                                        // this is "abc","abd", which the comma split turns into
                                        // two rows.
                                        String temp3 = temp2.substring(temp2.indexOf("[") + 1, temp2.indexOf("]"));
                                        temp3 = UnicodeEscapeDecoder.decodeUnicodeString(temp3);
                                        if(!TextUtils.isEmpty(temp3)){
                                            // Split is on raw commas, so a suggestion that itself
                                            // contains a comma becomes more than one row.
                                            List<String> list = Arrays.asList(temp3.split(","));
                                            if(list != null && list.size() > 0){
                                                for(int i = 0; i < list.size(); i++){
                                                    SugSearchBean bean = new SugSearchBean();
                                                    bean.setSugStr(list.get(i));
                                                    bean.setType(0);
                                                    items.add(bean);
                                                }
                                            }
                                        }
                                    }else {
                                        // Other path: the decoded reply must be a JSON array of
                                        // objects; getString throws if an item has no "phrase",
                                        // and the outer catch then drops the whole reply.
                                        JSONArray arrays = new JSONArray(result);
                                        if(arrays.length() > 0) {
                                            for (int i = 0; i < arrays.length(); i++) {
                                                JSONObject phase = (JSONObject) arrays.get(i);
                                                if(phase == null){
                                                    continue;
                                                }
                                                String str = phase.getString("phrase");
                                                SugSearchBean bean = new SugSearchBean();
                                                bean.setSugStr(str);
                                                bean.setType(0);
                                                items.add(bean);
                                            }
                                        }
                                    }
                                    // With no plain rows the list is left as it was and no server
                                    // request is sent.
                                    if(items.size() <= 0){
                                        return;
                                    }
                                    // Second request for the same typed text; both its success and
                                    // error branches still show the plain rows.
                                    SuggestFetcher.getInstance().fetchFromServer(s.toString(), new DefaultRequestCallback() {
                                        @Override
                                        public void onResponse(String response) {
                                            if(!TextUtils.isEmpty(response)){
                                                try {
                                                    JSONObject responJ = new JSONObject(response);
                                                    // Only a "code" of 0 with a non-empty data.list adds
                                                    // a row, and only the first list element is read.
                                                    if(responJ.getInt("code") == 0){
                                                        JSONObject data = responJ.optJSONObject("data");
                                                        if(data != null && !data.isNull("list")){
                                                            JSONArray array = data.optJSONArray("list");
                                                            if(array != null && array.length() > 0){
                                                                Gson gson = new Gson();
                                                                // The first element is mapped with Gson to ListBean;
                                                                // its type string decides the extra row's type:
                                                                // movietitletag gives 1, moviecatetag gives 2,
                                                                // adultcatetag gives 3, and any other value adds
                                                                // nothing.
                                                                SugSearchBean.ListBean listbean = gson.fromJson(array.get(0).toString(), SugSearchBean.ListBean.class);
                                                                if(items != null && items.size() > 0){
                                                                    if(listbean != null && !TextUtils.isEmpty(listbean.getType())){
                                                                        SugSearchBean bean = new SugSearchBean();
                                                                        if("movietitletag".equals(listbean.getType())){
                                                                            bean.setType(1);
                                                                            bean.setList(listbean.getRes());
                                                                            items.add(bean);
                                                                        }else if("moviecatetag".equals(listbean.getType())){
                                                                            bean.setType(2);
                                                                            bean.setList(listbean.getRes());
                                                                            items.add(bean);
                                                                        }else if("adultcatetag".equals(listbean.getType())){
                                                                            bean.setType(3);
                                                                            bean.setList(listbean.getRes());
                                                                            items.add(bean);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Reached after a JSON error too, so a malformed
                                            // server reply still shows the plain rows.
                                            if(items != null && items.size() > 0){
                                                // Adapter and visibility changes are posted to the
                                                // list view so they run on its thread rather than
                                                // the callback's.
                                                sugList.post(() -> {
                                                    sugAdapter.setItems(items, s.toString());
                                                    Fragment fragment = getTopVisibleFragment();
                                                    // The list is shown only while the keyword fragment
                                                    // is on top and the text is still non-empty;
                                                    // otherwise the adapter is updated but stays hidden.
                                                    if((fragment instanceof SearchKeywordFragment) && s != null && s.length() > 0){
                                                        sugList.setVisibility(View.VISIBLE);

                                                        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                                                        segment.setAction("home");
                                                        segment.setArrt(s.toString());
                                                        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
                                                        AnalyticsFacade.registerListener("sd_browser_sug_show", segment);

                                                        // Only the last row can be a rich row, since the
                                                        // server step appends at most one after the plain
                                                        // rows.
                                                        SugSearchBean bean = items.get(items.size() -1);
                                                        if(bean != null && bean.getType() != 0) {
                                                            List<SugSearchBean.ListBean.ResBean> resBeans = bean.getList();
                                                            if(resBeans != null && resBeans.size() > 0){
                                                                int index = 0;
                                                                // index counts only non-null entries and starts at
                                                                // 1, so for entries [a, null, b] the events carry
                                                                // positions 1 and 2.
                                                                for(int j=0; j<resBeans.size(); j++){
                                                                    SugSearchBean.ListBean.ResBean obj = resBeans.get(j);
                                                                    if(obj != null){
                                                                        index += 1;
                                                                        ReportPayload.ReportEvent.Segment segment1 = new ReportPayload.ReportEvent.Segment();
                                                                        segment1.setAction("home");
                                                                        segment1.setArrt(s.toString());
                                                                        segment1.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
                                                                        segment1.setExt2(index+"");
                                                                        segment1.setUrl(obj.getTarget());
                                                                        AnalyticsFacade.registerListener("sd_browser_sugbox_show", segment1);
                                                                    }
                                                                }
                                                            }
                                                        }

                                                    }
                                                });
                                            }
                                        }

                                        // Request failure shows the plain rows and sends the
                                        // list-show event, but no per-entry box events.
                                        @Override
                                        public void onError(int errorCode, String msg) {
                                            DebugLog.logMessage("sug getOnlineSug onFailure" + msg);
                                            if(items != null && items.size() > 0){
                                                sugList.post(() -> {
                                                    sugAdapter.setItems(items, s.toString());
                                                    Fragment fragment = getTopVisibleFragment();
                                                    if((fragment instanceof SearchKeywordFragment) && s != null && s.length() > 0){
                                                        sugList.setVisibility(View.VISIBLE);
                                                        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                                                        segment.setAction("home");
                                                        segment.setArrt(s.toString());
                                                        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
                                                        AnalyticsFacade.registerListener("sd_browser_sug_show", segment);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        DebugLog.logMessage("sug response onFailure" + msg);
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Keyboard search action submits the text, or the hint when the text is empty; returning
        // true consumes the action.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchEditText.getText() != null && !TextUtils.isEmpty(searchEditText.getText().toString())){
                        doSearch(searchEditText.getText().toString(),"input");
                    }else if(searchEditText.getHint() != null){
                        doSearch(searchEditText.getHint().toString(),"input");
                    }
                    // True is returned even when neither text nor hint exists and nothing is
                    // searched.
                    return true;
                }
                return false;
            }
        });
        // A null hotQuery leaves the field without a hint, and an empty submit then does nothing
        // on these paths.
        searchEditText.setHint(hotQuery);
        searchEditText.setEnabled(true);
        searchEditText.requestFocusFromTouch();
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.setCursorVisible(true);
        searchEditText.requestFocus();

        // Initial keyword fragment is built with newInstance(0); later replacements use the
        // no-argument constructor.
        keywordFragment = SearchKeywordFragment.newInstance(0);
        keywordFragment.setSearchListener(new HotSearchListener() {
            @Override
            public void onKeywordSearch(String query, String from) {
                doSearch(query,from);
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.common_content_layout, keywordFragment)
                .commitAllowingStateLoss();
        // Second keyboard request, 500 ms later, after the child fragment transaction has been
        // queued.
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(searchEditText);
            }
        }, 500);
    }

    /**
     * Visibility states are exclusive: with text, the clear icon and search button show and cancel
     * hides; without text, the reverse.
     */
    private void setClearIconVisible(boolean isVisible) {
        if (isVisible) {
            clearIcon.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            clearIcon.setVisibility(View.GONE);
            cancelText.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Blank or whitespace-only words show a toast. Otherwise the keyboard is hidden, and the words
     * go either to URL handling or to a word search, with an analytics map built along the way.
     */
    public void doSearch(String searchWords,String from) {

        if(!TextUtils.isEmpty(searchWords) && !TextUtils.isEmpty(searchWords.trim())){
            Map<String, String> mapParam = new HashMap<>();
            // The preference defaults to true, so "visible" is sent unless it has been set to
            // false.
            boolean isShowSq = Prefs.getBoolean("mmkv_key_need_show_ses_content",true);
            if(isShowSq){
                mapParam.put("sq_switch", "visible");
            }else{
                mapParam.put("sq_switch", "invisible");
            }
            mapParam.put("word", searchWords);
            mapParam.put("source", from);
            searchEditText.setCursorVisible(false);
            KeyboardUtils.hideKeyboard(searchEditText);
            // When the parent's bottom padding differs from 150 dp, it is reset to 0 while the
            // left, top and right padding are kept.
            if(((View)layout.getParent()).getPaddingBottom() != DensityUtil.dp2px(context,150f)) {
                int left = ((View) layout.getParent()).getPaddingLeft();
                int top = ((View) layout.getParent()).getPaddingTop();
                int right = ((View) layout.getParent()).getPaddingRight();
                ((View) layout.getParent()).getPaddingBottom();
                ((ViewGroup) layout.getParent()).setPadding(left, top, right, 0);
            }
            // URL test runs on trimmed words; the untrimmed words are still what the video helpers
            // and the query-param lookup receive.
            if(isUrlLike(searchWords.trim())){
                mapParam.put("type", "url");
                // A video URL opens the details screen instead of a browser tab. The id comes from
                // the "v" query parameter, or from the short-link helper when that is empty. With
                // no id found, it falls through to opening a URL.
                if (!TextUtils.isEmpty(searchWords) && (!TextUtils.isEmpty(YoutubeUrls.getYoutubeVideoUrl(searchWords)) || !TextUtils.isEmpty(YoutubeUrls.getShortYoutubeUrl(searchWords)))) {
                    String vid = UrlParams.getQueryParam(searchWords, "v");
                    if (TextUtils.isEmpty(vid)) {
                        vid = YoutubeUrls.getShortYoutubeUrl(searchWords);
                    }
                    if (!TextUtils.isEmpty(vid)) {
                        VideoDetailsActiv.launch(requireActivity(), null, vid, "", "", "search");
                        return;
                    }
                }
                if(!searchWords.trim().startsWith("http://") && !searchWords.trim().startsWith("https://")){
                    String target = "https://";
                    if(searchWords.trim().startsWith("://")){
                        target = "https";
                    }
                    // Source "input" (any case) opens as InputSource; every other source opens as
                    // AddressSearchSource.
                    BrowserNavigator.INSTANCE.openUrlFrom(DvbApplication.getContext(), target + searchWords.trim(), from.equalsIgnoreCase("input") ? TabNode.SourceType.InputSource.instance : TabNode.SourceType.AddressSearchSource.instance);
                }else {
                    BrowserNavigator.INSTANCE.openUrlFrom(DvbApplication.getContext(), searchWords.trim(), from.equalsIgnoreCase("input") ? TabNode.SourceType.InputSource.instance : TabNode.SourceType.AddressSearchSource.instance);
                }
                // Both stats calls run only on the browser-URL branch; the video-details branch
                // returns before them.
                SpnStats.reportBookmark("search");
                AnalyticsReporter.reportEventParams("home_native_search_page_click_search", mapParam);
            }else {
                // Word searches put the words back into the field, which fires the TextWatcher
                // again, and then hide the suggestion list.
                mapParam.put("type", "word");
                searchEditText.setText(searchWords);
                if(Prefs.getBoolean("mmkv_key_need_show_download_button",true)){
                    downIcon.setVisibility(View.GONE);
                }
                sugList.setVisibility(View.GONE);
                // History is stored before the keyword fragment reloads it, so the new entry is
                // visible at once.
                SearchHistory.getInstance().addHistory(searchWords);
                if(keywordFragment != null) {
                    keywordFragment.refreshHistory();
                }
                // Word search is handed off with "home" as its origin and the caller's source
                // string.
                TabController.INSTANCE.searchWords(searchWords,"home",from);
            }
        }else {
            // Null, empty, or whitespace-only words only show the no-content message.
            ToastHelper.showMessage(context, ResUtils.getString(context, R.string.search_no_content));
        }

    }

    /**
     * Handles the bar's buttons: field tap, clear, back and cancel (both close through
     * handleBack), search icon and search button (submit text or hint), and the download icon.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.searchText) {
            keywordFragment = new SearchKeywordFragment();
            keywordFragment.setSearchListener(new HotSearchListener() {
                @Override
                public void onKeywordSearch(String query, String from) {
                    doSearch(query,from);
                }
            });
            hideLottieAnimation();
            downIcon.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            getChildFragmentManager().beginTransaction().replace(R.id.common_content_layout, keywordFragment)
                    .commitAllowingStateLoss();
        } else if (v.getId() == R.id.searchClear) {
            if (searchEditText != null) {
                searchEditText.setText("");
                Fragment fragment = getTopVisibleFragment();
                if(!(fragment instanceof SearchKeywordFragment)){
                    keywordFragment = new SearchKeywordFragment();
                    keywordFragment.setSearchListener(new HotSearchListener() {
                        @Override
                        public void onKeywordSearch(String query, String from) {
                            doSearch(query,from);
                        }
                    });
                    hideLottieAnimation();
                    downIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    getChildFragmentManager().beginTransaction().replace(R.id.common_content_layout, keywordFragment)
                            .commitAllowingStateLoss();
                }
            }
        } else if (v.getId() == R.id.backIcon) {
            KeyboardUtils.hideKeyboard(searchEditText);
            handleBack();
        } else if (v.getId() == R.id.tvCancel) {
            KeyboardUtils.hideKeyboard(searchEditText);
            handleBack();
        } else if (v.getId() == R.id.searchIcon || v.getId() == R.id.tvSearch) {
            if(searchEditText != null && searchEditText.getText() != null && !TextUtils.isEmpty(searchEditText.getText().toString())){
                doSearch(searchEditText.getText().toString(),"input");
            }else if(searchEditText.getHint() != null){
                doSearch(searchEditText.getHint().toString(),"input");
            }
        }else if(v.getId() == R.id.downIcon){
            PermissionHelper.getInstance().requestPermission(context, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    Intent intent = new Intent();
                    intent.setClassName(DvbApplication.getContext(),"com.calmeto.main.myfile.MyFileActivity");
                    intent.putExtra("FROM","search");
                    context.startActivity(intent);
                }

                @Override
                public void onDenied() {
                }
            }, "visit download files");
        }
    }

    private boolean isUrlLike(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (URLUtil.isNetworkUrl(url)) {
            return true;
        }
        if (endsWithDomain(url)) {
            return true;
        }
        return startsWithWww(url);
    }

    private boolean startsWithWww(String key) {
        if (!TextUtils.isEmpty(key) && key.length() >= 4) {
            return key.substring(0, 4).equalsIgnoreCase("www.");
        }
        return false;
    }

    /**
     * Needs at least four characters. "abc.cn" passes because its last three are ".cn". The
     * two-character "cn" fails the length check, and "a.cn" passes on its last three.
     */
    private boolean endsWithDomain(String key) {
        return !TextUtils.isEmpty(key) && key.length() >= 4 && (key.substring(key.length() - 4, key.length()).equalsIgnoreCase(".com")
                        || key.substring(key.length() - 3, key.length()).equalsIgnoreCase(".cn"));
    }


    /**
     * Returns the first visible child in the child manager's list order, or null when none is
     * visible. Callers use it to test whether the keyword fragment is showing.
     */
    public Fragment getTopVisibleFragment() {

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    /**
     * Each resume re-checks the clipboard, so returning from another app can show the copy dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkClipboard();
    }

    // Offers to open a copied URL once; the last offered value is remembered in preferences.
    private void checkClipboard() {
        // Work is handed to TaskScheduler.post; it reads the clipboard and the last offered value,
        // then shows the dialog or just focuses the field.
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                String msg = ClipboardReader.getInstance().getClipboardText(context);
                String copydata = (String) SharedPrefs.getPref(DvbApplication.getInstance().getApplicationContext(), "SharedPreferences_copydata", "copydata", "");
                // The dialog appears only for non-empty, URL-like text that differs from the
                // stored value, so the same copied URL is not offered twice.
                if(!TextUtils.isEmpty(msg) && isUrlLike(msg.trim()) && !msg.equals(copydata)){
                    if(searchEditText != null) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                    }
                    // Value is stored before the dialog shows, so it counts as offered however the
                    // dialog is dismissed.
                    SharedPrefs.savePref(DvbApplication.getInstance().getApplicationContext(), "SharedPreferences_copydata", "copydata", msg);
                    SearchCopyDialog dialog = new SearchCopyDialog(context, msg);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            searchEditText.requestFocus();
                            searchEditText.setCursorVisible(true);
                            KeyboardUtils.showKeyboard(searchEditText);
                        }
                    });
                }else {
                    // Without an offer the field just takes focus again; the keyboard is not
                    // re-shown here.
                    searchEditText.requestFocus();
                }

            }
        });
    }

    /**
     * Set by the host; when it is null, handleBack does nothing beyond returning true.
     */
    public FinishListener finishListener;
    public void setFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Always returns true, with or without a listener.
     */
    public boolean handleBack() {
        if(finishListener != null){
            finishListener.onFinish();
        }
        return true;
    }

    /**
     * Stops and hides the bar's animation; it does nothing if initViews has not bound the view.
     */
    public void hideLottieAnimation(){
        if(lottieUrlBar != null){
            lottieUrlBar.cancelAnimation();
            lottieUrlBar.setVisibility(View.GONE);
        }
    }
}
