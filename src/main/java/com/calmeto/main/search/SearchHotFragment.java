/*
 * Hot-search tab built on SearchBaseFragment. onCreate fixes the type key that is loaded.
 * onCreateView inflates the layout, wires two retry paths that both call loadHotkeys, and builds
 * the list. setupList gives the adapter the shared hotkeyTitles list and starts the first load.
 * onResume loads again only when no titles are present and no request is in flight.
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
import com.calmeto.main.search.view.HotSearchListener;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

public class SearchHotFragment extends SearchBaseFragment {

    private RecyclerView recyclerView;
    private HotSearchAdapter hotAdapter;


    /**
     * Held from onAttach to onDetach, and passed to SearchNetErrorView when the view is created.
     */
    private Context context;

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

    /**
     * Given to HotSearchAdapter in setupList, so setting it after the view has been created does
     * not reach the existing adapter.
     */
    public HotSearchListener searchListener;

    public void setupTitle(View view) {

        LinearLayout layout = view.findViewById(R.id.search_title_layout);

        layout.setBackground(requireContext().getResources().getDrawable(R.drawable.search_hot_bg));

        ImageView img = view.findViewById(R.id.search_title_icon);
        img.setBackgroundResource(R.drawable.ic_hot_red);
        TextView textView = view.findViewById(R.id.search_title);
        textView.setTextColor(getContext().getResources().getColor(R.color.about_text_color));
        textView.setText(ResourceUtil.getString(R.string.search_tab_hot_query));
    }


    /**
     * Read from the arguments in onCreate. Loading uses type, not this value.
     */
    private String typeKey;

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsReporter.logEventWithParam("search_page_view_hot", "tab_name", "hot");


        // setupList has already asked for a load, so this check skips a second request while the
        // first is running or once titles exist. A cache hit fills the titles without setting
        // requesting, and that case is skipped as well.
        if (hotkeyTitles == null || hotkeyTitles.size() <= 0) {
            if (!requesting) {
                loadHotkeys(hotAdapter, this, type);
            }
        }
    }

    public void setSearchListener(HotSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * The type key goes into the arguments bundle, while the listener is only held in a field.
     */
    public static SearchHotFragment newInstance(String typeKey, HotSearchListener listener) {
        Bundle args = new Bundle();
        args.putString("type_key", typeKey);
        SearchHotFragment fragment = new SearchHotFragment();
        fragment.setSearchListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            typeKey = getArguments().getString("type_key");
        }
        // Set to a fixed key whatever was passed to newInstance.
        type = "adultcatetag";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.hot_search_layout, container, false);
        recyclerView = view.findViewById(R.id.list1);
        // Both the error view's button and the page state retry below call loadHotkeys with the
        // same adapter and type.
        loadingListener = new SearchNetErrorView(context, (ViewGroup) view.getRootView(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadHotkeys(hotAdapter, SearchHotFragment.this, type);
            }
        });
        setupTitle(view);
        pageStateLayout = view.findViewById(R.id.pageStateLayout);
        pageStateLayout.setOnStatePageClickListener(() -> loadHotkeys(hotAdapter, SearchHotFragment.this, type));
        setupList();
        return view;
    }

    private void setupList() {
        // A grid with a span count of 1 lays the titles out as a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        hotAdapter = new HotSearchAdapter("hot_search", searchListener);
        recyclerView.setAdapter(hotAdapter);
        // The adapter gets the very list that showHotkeys clears and refills, and the first load
        // is started right after.
        hotAdapter.setData(hotkeyTitles);
        loadHotkeys(hotAdapter, this, type);
    }

}
