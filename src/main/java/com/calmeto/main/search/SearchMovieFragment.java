/*
 * Displays the movie tab of hot search keywords as a single-column list. It relies on
 * SearchBaseFragment for the shared view, type, hotkeyTitles, loadingListener and pageStateLayout
 * fields and for loadHotkeys. Keywords are loaded when the list is first built. They are loaded
 * again on resume while the title list is still null or empty, and again when the network-error
 * view or the page-state view is tapped. Each load receives this fragment's adapter, the fragment
 * itself and the movie type key.
 */
package com.calmeto.main.search;

import android.content.Context;
import android.graphics.Color;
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

public class SearchMovieFragment extends SearchBaseFragment {
    /**
     * Set in onAttach and cleared in onDetach. onCreateView runs while the fragment is attached,
     * so the error view built there gets a non-null context.
     */
    private Context context;
    private RecyclerView listView;
    public HotSearchListener searchListener;
    private HotSearchAdapter adapter;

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

    public void initTitle(View view) {
        LinearLayout layout = view.findViewById(R.id.search_title_layout);
        layout.setBackground(requireContext().getResources().getDrawable(R.drawable.search_movie_bg));

        ImageView searchTitleIcon = view.findViewById(R.id.search_title_icon);
        searchTitleIcon.setBackgroundResource(R.drawable.ic_movie_blue);

        TextView tv = view.findViewById(R.id.search_title);
        tv.setTextColor(Color.parseColor("#304ffe"));
        tv.setText(ResourceUtil.getString(R.string.tab_movie));
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsReporter.logEventWithParam("search_page_view_hot", "tab_name", "movie");
        // A tab whose keyword titles are still empty when it comes back to the foreground asks for
        // them again.
        if (hotkeyTitles == null || hotkeyTitles.size() <= 0) {
            loadHotkeys(adapter, this, type);
        }


    }

    public void setSearchListener(HotSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * The listener is set on the instance rather than placed in the arguments Bundle.
     */
    public static SearchMovieFragment newInstance(String key, HotSearchListener searchListener) {
        Bundle args = new Bundle();
        args.putString("type_key", key);
        SearchMovieFragment fragment = new SearchMovieFragment();
        fragment.setSearchListener(searchListener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // The type is fixed to the movie key, the same key initHotTabs gives the movie tab.
        type = "moviecatetag";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.hot_search_layout, container, false);
        listView = view.findViewById(R.id.list1);
        // The network-error view and the page-state view both retry through the same loadHotkeys
        // call.
        loadingListener = new SearchNetErrorView(context, (ViewGroup) view.getRootView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHotkeys(adapter, SearchMovieFragment.this, type);
            }
        });
        initTitle(view);
        pageStateLayout = view.findViewById(R.id.pageStateLayout);
        pageStateLayout.setOnStatePageClickListener(new PageStateLayout.StatePageClickListener() {
            @Override
            public void onStatePageClick() {
                loadHotkeys(adapter, SearchMovieFragment.this, type);
            }
        });
        initList();
        return view;
    }

    private void initList() {
        // A grid with one span lays the keywords out as a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        listView.setLayoutManager(gridLayoutManager);
        adapter = new HotSearchAdapter("hot_search_movie", searchListener);
        listView.setAdapter(adapter);

        // The adapter first receives whatever titles the base class already holds, and then a load
        // is started for this type.
        adapter.setData(hotkeyTitles);
        loadHotkeys(adapter, SearchMovieFragment.this, type);

    }


}
