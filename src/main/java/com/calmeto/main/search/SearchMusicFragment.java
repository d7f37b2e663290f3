/*
 * Displays the music tab of hot search keywords as a single-column list, styled with a green note
 * icon and a color resource. Shared state and loading come from SearchBaseFragment: loadHotkeys
 * runs when the list is built, on resume while hotkeyTitles is null or empty, and on a tap on
 * either error view. Each call passes the adapter, this fragment and the music type key.
 */
package com.calmeto.main.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.AnalyticsReporter;
import com.calmeto.main.search.adapter.HotSearchAdapter;
import com.calmeto.main.search.ui.SearchNetErrorView;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.view.PageStateLayout;
import com.calmeto.main.search.view.HotSearchListener;

import free.speedvpn.video.downloader.R;

public class SearchMusicFragment extends SearchBaseFragment {
    /**
     * Set in onAttach and cleared in onDetach. It is the context handed to the network-error view,
     * which is created only while the fragment is attached.
     */
    private Context context;
    private RecyclerView listView;
    public HotSearchListener searchListener;
    private HotSearchAdapter adapter;

    public void initTitle(View view) {
        LinearLayout layout = view.findViewById(R.id.search_title_layout);
        // requireContext and getContext both need the fragment to be attached; initTitle is called
        // only from onCreateView.
        layout.setBackground(requireContext().getResources().getDrawable(R.drawable.search_music_bg));

        ImageView searchTitleIcon = view.findViewById(R.id.search_title_icon);
        searchTitleIcon.setBackgroundResource(R.drawable.ic_music_note_green);

        TextView tv = view.findViewById(R.id.search_title);
        tv.setTextColor(getContext().getResources().getColor(R.color.saver_item_download_color));
        tv.setText(ResourceUtil.getString(R.string.tab_music));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsReporter.logEventWithParam("search_page_view_hot", "tab_name", "music");
        // Resuming with an empty or null title list starts another load, so a tab that failed
        // earlier can fill in when it is shown again.
        if (hotkeyTitles == null || hotkeyTitles.size() <= 0) {
            loadHotkeys(adapter, this, type);
        }

    }

    public void setSearchListener(HotSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * The listener goes straight onto the new instance, while the key goes into the arguments.
     */
    public static SearchMusicFragment newInstance(String key, HotSearchListener searchListener) {
        Bundle args = new Bundle();
        args.putString("type_key", key);
        SearchMusicFragment fragment = new SearchMusicFragment();
        fragment.setSearchListener(searchListener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The type is fixed to the music key, the same key initHotTabs gives the music tab.
        type = "musiccatetag";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //初始化布局及控件
        view = LayoutInflater.from(getContext()).inflate(R.layout.hot_search_layout, container, false);
        listView = view.findViewById(R.id.list1);
        // Tapping the error view retries the load with the same adapter and type as the page-state
        // view below.
        loadingListener = new SearchNetErrorView(context, (ViewGroup) view.getRootView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHotkeys(adapter, SearchMusicFragment.this, type);
            }
        });
        initTitle(view);
        pageStateLayout = view.findViewById(R.id.pageStateLayout);
        pageStateLayout.setOnStatePageClickListener(new PageStateLayout.StatePageClickListener() {
            @Override
            public void onStatePageClick() {
                loadHotkeys(adapter, SearchMusicFragment.this, type);
            }
        });
        initList();
        return view;
    }

    private void initList() {

        // One span, so the keywords fill a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        listView.setLayoutManager(gridLayoutManager);
        adapter = new HotSearchAdapter("hot_search_music", searchListener);
        listView.setAdapter(adapter);

        // Existing titles are shown first and a fresh load for the music type follows.
        adapter.setData(hotkeyTitles);
        loadHotkeys(adapter, SearchMusicFragment.this, type);

    }


}
