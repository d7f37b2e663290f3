/*
 * Builds and owns a vertical RecyclerView of search suggestions for a typed word, together with
 * the list that backs it and the SuggestAdapter that renders it. updateSuggestions replaces the
 * list contents and then notifies the adapter. It does this either at once, with just the typed
 * word, or after an asynchronous fetch through SearchSuggest. The adapter and the click listeners
 * read the list, the search word, the callback and the filter through the accessors here, so this
 * object is the shared state of the whole suggestion view. The nested holders render the row kinds
 * that the adapter picks by a suggestion's score.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.suggest.SearchSuggest;
import com.syrenor.spn.suggest.SearchSuggestion;
import com.bumptech.glide.Glide;
import com.common.unit.RecyclerViewNoBugLinearLayoutManager;
import com.calmeto.main.search.adapter.SuggestCardAdapter;
import com.calmeto.main.search.bean.SugSearchBean;

import java.util.ArrayList;
import java.util.List;

import free.speedvpn.video.downloader.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SearchSuggestList {
    private final RecyclerView recyclerView;
    /**
     * The adapter reads this live list by position. Any change here must be followed by an adapter
     * notification before the RecyclerView next lays out, or the item count and the positions will
     * disagree.
     */
    private final ArrayList<SearchSuggestion> suggestions;
    private final SuggestAdapter adapter;

    private final Context context;
    /**
     * The word that the current rows belong to. Asynchronous results for any other word are
     * discarded, and the adapter passes this word to the video and square rows as the query for
     * their click reports.
     */
    private String searchWord;

    /**
     * Receives the text chosen by tapping a row's arrow; when it is null, arrow taps do nothing.
     */
    private Function1<? super String, Unit> callback;
    /**
     * When true, the adapter hides the arrow on every web row.
     */
    private boolean compact;
    /**
     * Offered a row's URL or title before ItemClickListener acts; returning true consumes the tap.
     */
    private Function1<? super String, Boolean> filter;

    public SearchSuggestList(Context context) {
        super();
        this.context = context;
        this.recyclerView = new RecyclerView(this.context);
        this.suggestions = new ArrayList<>();
        this.adapter = new SuggestAdapter(this);

        this.recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A vertical list that is not reversed, so the typed-word row at index 0 appears on top.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setBackgroundColor((int)4294967295L);
        // Clears the rows each time the view is attached, so a reopened panel starts empty.
        // Because the list is then empty, the next updateSuggestions call runs even for an
        // unchanged word.
        this.recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

            @Override
            public void onViewAttachedToWindow(View v) {
                SearchSuggestList.this.suggestions.clear();
                SearchSuggestList.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * These static accessors give SuggestAdapter and the click listeners access to private state;
     * each returns the live field, not a copy.
     */
    public static final ArrayList<SearchSuggestion> getSuggestions(SearchSuggestList list) {
        return list.suggestions;
    }

    public static final SuggestAdapter getAdapter(SearchSuggestList list) {
        return list.adapter;
    }

    public static final String getSearchWord(SearchSuggestList list) {
        return list.searchWord;
    }

    public final Context getContext() {
        return this.context;
    }

    public final RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * The unchecked cast narrows the stored wildcard type to the type that the click listeners
     * invoke it with.
     */
    public final Function1<String, Unit> getCallback() {
        return (Function1<String, Unit>) this.callback;
    }

    public final void setCallback(Function1<? super String, Unit> callback) {
        this.callback = callback;
    }

    public final boolean isCompact() {
        return this.compact;
    }

    public final Function1<String, Boolean> getFilter() {
        return (Function1<String, Boolean>) this.filter;
    }

    /**
     * Skips all work when the word is unchanged and rows are present: a second call with the same
     * word after rows were shown does nothing. An empty word clears the rows. With visitor true
     * the suggestions are fetched asynchronously and shown later; with false only the typed word
     * is shown at once. The word must not be null, since its length is read.
     */
    public final void updateSuggestions(String word, boolean visitor) {
        if (!Intrinsics.areEqual(this.searchWord, word) || this.suggestions.isEmpty()) {
            boolean empty = true;
            // The word is recorded before the fetch starts, so a reply for an earlier word fails
            // the check in showResults.
            this.searchWord = word;
            CharSequence text = word;
            if (text.length() != 0) {
                empty = false;
            }
            if (empty) {
                this.suggestions.clear();
                this.adapter.notifyDataSetChanged();
                return;
            }
            if (visitor) {
                // Each call with a new word starts a new fetch, and earlier ones are not cancelled
                // here; the word check below sorts out late replies.
                SearchSuggest.INSTANCE.suggest(word, new Function1<List<SearchSuggestion>, Unit>(){

                    @Override
                    public Unit invoke(List<SearchSuggestion> results) {
                        this.showResults(results);
                        return Unit.INSTANCE;
                    }

                    public final void showResults(List<SearchSuggestion> results) {
                        // results for a word that is no longer the current one are dropped
                        if (!Intrinsics.areEqual(SearchSuggestList.this.searchWord, word)) {
                            return;
                        }
                        // The list is cleared only after the check, so a stale reply leaves the
                        // current rows untouched.
                        SearchSuggestList.this.suggestions.clear();

                        // the typed word itself always comes first
                        SearchSuggestion suggestion = new SearchSuggestion();
                        suggestion.setTitle(word);
                        suggestion.setUrl("");
                        suggestion.setType(SearchSuggestion.SuggestType.DefaultType.DEFAULT);
                        SearchSuggestList.this.suggestions.add(suggestion);

                        // Caps the remote results at ten, so the list holds at most eleven rows:
                        // for 14 results, the typed word plus the first 10.
                        SearchSuggestList.this.suggestions.addAll(results.size() > 10 ? results.subList(0, 10) : results);
                        RecyclerView recyclerView = SearchSuggestList.this.getRecyclerView();
                        if (recyclerView != null) {
                            // The notification is posted to the view's queue instead of made
                            // inline, so it runs on the thread that owns the view.
                            recyclerView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    SearchSuggestList.this.adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            } else {
                // The non-visitor path shows the same typed-word row as the asynchronous path, but
                // with no remote results.
                this.suggestions.clear();
                SearchSuggestion suggestion = new SearchSuggestion();
                suggestion.setTitle(word);
                suggestion.setUrl("");
                suggestion.setType(SearchSuggestion.SuggestType.DefaultType.DEFAULT);
                this.suggestions.add(suggestion);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row for score 2: a horizontal strip of cards built from all of a suggestion's res entries.
     */
    static final class VideoListHolder
            extends RecyclerView.ViewHolder {
        private final View itemView;
        private final RecyclerView recyclerView;
        public static final Factory factory = new Factory(null);

        public VideoListHolder(View root) {
            super(root);
            this.itemView = root;
            // The view is inflated with a null parent (see create), so the root has no layout
            // params of its own; full width and wrapped height are set here.
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            recyclerView = itemView.findViewById(R.id.item_search_sug_rcy);
        }

        /**
         * Builds a new layout manager and SuggestCardAdapter on each bind. With null or empty res
         * nothing is set, and the inner list keeps what it had.
         */
        public final void bind(SearchSuggestion data,String word) {
            List<SugSearchBean.ListBean.ResBean> res = data.getRes();
            if (!(res == null || res.isEmpty())) {
                RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(itemView.getContext());
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);
                SuggestCardAdapter   suggestCardAdapter = new SuggestCardAdapter(itemView.getContext(),res,"address",word);

                recyclerView.setAdapter(suggestCardAdapter);
            }
        }

        public static final class Factory {
            private Factory() {
            }

            /**
             * Only delegates to the private constructor; the static factory field is created
             * through it.
             */
            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            public final VideoListHolder create(Context context) {
                // Inflates with no parent, which is why each holder constructor sets its own
                // layout params.
                View view = LayoutInflater.from(context).inflate(R.layout.item_search_sug_video_list, null);
                return new VideoListHolder(view);
            }

        }
    }


    /**
     * Row for score 1: a single video card drawn from the first res entry only.
     */
    static final class VideoSuggestHolder
            extends RecyclerView.ViewHolder {
        private final View itemView;
        private final ImageView thumbView;
        private final TextView titleView;
        private final TextView authorView;
        private final TextView siteView;
        public static final Factory factory = new Factory(null);

        public VideoSuggestHolder(View root) {
            super(root);
            this.itemView = root;
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            thumbView = itemView.findViewById(R.id.item_search_sug_thumb);
            titleView = itemView.findViewById(R.id.item_search_sug_title);
            authorView = itemView.findViewById(R.id.item_search_sug_author);
            siteView = itemView.findViewById(R.id.item_search_sug_site);
        }

        public final void bind(SearchSuggestion data,String word) {
            List<SugSearchBean.ListBean.ResBean> res = data.getRes();
            if (!(res == null || res.isEmpty())) {
                SugSearchBean.ListBean.ResBean resBean = res.get(0);
                Glide.with(itemView.getContext()).load(resBean.getImg()).into(thumbView);
                titleView.setText(resBean.getTitle());
                authorView.setText(resBean.getAuthor());
                siteView.setText(resBean.getSite());
                // The listener is replaced on each bind, so it carries this row's entry and the
                // current search word.
                itemView.setOnClickListener(new VideoClickListener(resBean,word));

            }
        }

        public static final class Factory {
            private Factory() {
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            public final VideoSuggestHolder create(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_search_sug_video, null);
                return new VideoSuggestHolder(view);
            }
        }
    }

    /**
     * Row for every score other than 1, 2 and 3: a typed word or web suggestion with an icon, a
     * title, an optional URL line and an arrow.
     */
    static final class WebSuggestHolder
            extends RecyclerView.ViewHolder {
        private final View itemView;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView urlView;
        private final ImageView arrowView;
        public static final Factory factory = new Factory(null);
        /**
         * The last bound suggestion, null until the first bind; both click listeners ignore taps
         * while it is null.
         */
        private SearchSuggestion suggestion;

        public final View getRoot() {
            return this.itemView;
        }

        public final ImageView getArrowView() {
            return this.arrowView;
        }

        public final SearchSuggestion getSuggestion() {
            return this.suggestion;
        }

        public final void bind(SearchSuggestion data) {
            this.suggestion = data;
            this.titleView.setText(data.getTitle());
            this.arrowView.setVisibility(View.VISIBLE);
            if (!Intrinsics.areEqual(data.getType(), SearchSuggestion.SuggestType.DefaultType.DEFAULT)) {
                this.urlView.setVisibility(View.VISIBLE);
                this.urlView.setText(data.getUrl());
                String host = "https://" + data.getUrl();
                String successUrl = UrlUtils.getIconUrl(host);

                Glide.with(this.itemView.getContext()).load(successUrl).placeholder(R.drawable.abc_search_web_d).into(this.iconView);
            } else {
                this.urlView.setVisibility(View.GONE);
                this.iconView.setImageResource(R.drawable.abc_searchbar_search);
            }
        }

        public WebSuggestHolder(View root) {
            super(root);
            this.itemView = root;
            // The row height is fixed at 60 dp, converted to pixels for the device density.
            this.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this.itemView.getContext(), 60.0f)));
            this.iconView = this.itemView.findViewById(R.id.search_pager_suggest_item_icon);
            this.titleView = this.itemView.findViewById(R.id.search_pager_suggest_item_title);
            this.urlView = this.itemView.findViewById(R.id.search_pager_suggest_item_url);
            this.arrowView = this.itemView.findViewById(R.id.search_pager_suggest_item_arrive);
        }

        public static final class Factory {
            private Factory() {
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            public final WebSuggestHolder create(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.search_pager_suggest_item, null);
                return new WebSuggestHolder(view);
            }

        }
    }


    /**
     * Row for score 3: the same fields as the video row, but from the square layout and with a
     * SquareClickListener.
     */
    static final class SquareSuggestHolder
            extends RecyclerView.ViewHolder {
        private final View itemView;
        private final ImageView thumbView;
        private final TextView titleView;
        private final TextView authorView;
        private final TextView siteView;
        public static final Factory factory = new Factory(null);

        public SquareSuggestHolder(View root) {
            super(root);
            this.itemView = root;
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            thumbView = itemView.findViewById(R.id.item_search_sug_sq_thumb);
            titleView = itemView.findViewById(R.id.item_search_sug_sq_title);
            authorView = itemView.findViewById(R.id.item_search_sug_sq_author);
            siteView = itemView.findViewById(R.id.item_search_sug_sq_site);
        }

        public final void bind(SearchSuggestion data,String word) {
            List<SugSearchBean.ListBean.ResBean> res = data.getRes();
            if (!(res == null || res.isEmpty())) {
                // As in VideoSuggestHolder, only the first res entry is shown.
                SugSearchBean.ListBean.ResBean resBean = res.get(0);
                Glide.with(itemView.getContext()).load(resBean.getImg()).into(thumbView);
                titleView.setText(resBean.getTitle());
                authorView.setText(resBean.getAuthor());
                siteView.setText(resBean.getSite());
                itemView.setOnClickListener(new SquareClickListener(resBean,word));

            }
        }

        public static final class Factory {
            private Factory() {
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            public final SquareSuggestHolder create(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_search_sug_sq, null);
                return new SquareSuggestHolder(view);
            }
        }
    }
}
