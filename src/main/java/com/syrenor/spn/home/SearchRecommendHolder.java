/*
 * Builds a search recommendation panel from one inflated layout, with a search-history section, an
 * interested-titles section and a horizontal row of category suggestions. The constructor binds
 * the click listeners first and builds the suggestions once. After that, it refreshes all three
 * sections each time the root view is attached to a window, so data changed elsewhere shows up on
 * reattach. History and titles come from shared singletons, and the fold state of the interested
 * section is kept in preferences under key_fold_interested_view. Taps on a history or title row go
 * to the matching click handler, which hands the title to the tab controller.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.calmeto.main.home.bean.ChannleBean;
import com.calmeto.main.search.adapter.StringListAdapter;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.search.suggest.SearchHistory;
import com.calmeto.main.search.view.SearchLayout;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import us.zaltemex.common.cache.Prefs;

public final class SearchRecommendHolder {
   public static final SearchRecommendHolder.Companion Companion = new SearchRecommendHolder.Companion((DefaultConstructorMarker) null);
   /**
    * Inflated without a parent, so the caller must add it to a view hierarchy; every section is
    * found inside it by id.
    */
   private final View rootView;
   /**
    * Used after construction only to build the suggestion row's layout manager.
    */
   private final Context context;

   public SearchRecommendHolder(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      View view = LayoutInflater.from(context).inflate(R.layout.layout_search_pager_recommend, null);
      Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(cont…ch_pager_recommend, null)");
      this.rootView = view;
      // Listeners are bound before any data loads; the visibility of the history and interested
      // sections is not set here and waits for the first attach, while suggestions are built at
      // once.
      this.bindHistoryListeners();
      this.bindInterestedListeners();
      this.updateSuggest();
      this.rootView.addOnAttachStateChangeListener((View.OnAttachStateChangeListener) (new View.OnAttachStateChangeListener() {
         @Override
         public void onViewAttachedToWindow(View attachedView) {
            SearchRecommendHolder.this.updateHistoryVisibility();
            SearchRecommendHolder.this.updateInterestedVisibility();
            SearchRecommendHolder.this.updateSuggest();
         }

         @Override
         public void onViewDetachedFromWindow(View detachedView) {
         }
      }));
   }

   public final View getRootView() {
      return this.rootView;
   }

   /**
    * Binds the history delete button and the history list's row and expand callbacks.
    */
   private final void bindHistoryListeners() {
      ((ImageView) this.rootView.findViewById(R.id.historyDel)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Hiding the header and the list together with the clear keeps the section hidden
            // until the next attach, when updateHistoryVisibility sees empty history and keeps it
            // hidden.
            SearchHistory.getInstance().clearHistory();
            RelativeLayout header = (RelativeLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.history_header);
            Intrinsics.checkNotNullExpressionValue(header, "rootRv.history_header");
            header.setVisibility(View.GONE);
            SearchLayout history = (SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory);
            Intrinsics.checkNotNullExpressionValue(history, "rootRv.searchHistory");
            history.setVisibility(View.GONE);
         }
      });
      ((SearchLayout) this.rootView.findViewById(R.id.searchHistory)).setOnItemTitleClickListener((SearchLayout.ItemTitleClickListener) HistoryItemClickHandler.INSTANCE);
      ((SearchLayout) this.rootView.findViewById(R.id.searchHistory)).setOnMoreClickListener((SearchLayout.MoreClickListener) (new SearchLayout.MoreClickListener() {
         @Override
         public final void onShowMore(boolean showMore) {
            // Both branches clear the list and reload the full history; they differ only in
            // setHide, which is false when expanding and true when collapsing.
            if (showMore) {
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory)).clearItems();
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory)).setHide(false);
               SearchLayout layout = (SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory);
               SearchHistory history = SearchHistory.getInstance();
               Intrinsics.checkNotNullExpressionValue(history, "SearchHistoryManager.getInstance()");
               layout.setData(history.getHistory());
            } else {
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory)).clearItems();
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory)).setHide(true);
               SearchLayout layout = (SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.searchHistory);
               SearchHistory history = SearchHistory.getInstance();
               Intrinsics.checkNotNullExpressionValue(history, "SearchHistoryManager.getInstance()");
               layout.setData(history.getHistory());
            }
         }
      }));
   }

   /**
    * The header and list are shown only when history is non-empty, and null counts as empty. When
    * history is empty the header and the list are both hidden. When
    * shown, the list is reset and expanded before the data is loaded.
    */
   private final void updateHistoryVisibility() {
      SearchHistory searchHistory = SearchHistory.getInstance();
      Intrinsics.checkNotNullExpressionValue(searchHistory, "SearchHistoryManager.getInstance()");
      Collection history = searchHistory.getHistory();
      if (history != null && !history.isEmpty()) {
         RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.history_header);
         Intrinsics.checkNotNullExpressionValue(header, "rootRv.history_header");
         header.setVisibility(View.VISIBLE);
         SearchLayout historyLayout = (SearchLayout) this.rootView.findViewById(R.id.searchHistory);
         Intrinsics.checkNotNullExpressionValue(historyLayout, "rootRv.searchHistory");
         historyLayout.setVisibility(View.VISIBLE);
         ((SearchLayout) this.rootView.findViewById(R.id.searchHistory)).clearItems();
         ((SearchLayout) this.rootView.findViewById(R.id.searchHistory)).setHide(false);
         SearchLayout dataLayout = (SearchLayout) this.rootView.findViewById(R.id.searchHistory);
         SearchHistory current = SearchHistory.getInstance();
         Intrinsics.checkNotNullExpressionValue(current, "SearchHistoryManager.getInstance()");
         dataLayout.setData(current.getHistory());
      } else {
         RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.history_header);
         Intrinsics.checkNotNullExpressionValue(header, "rootRv.history_header");
         header.setVisibility(View.GONE);
         SearchLayout historyLayout = (SearchLayout) this.rootView.findViewById(R.id.searchHistory);
         Intrinsics.checkNotNullExpressionValue(historyLayout, "rootRv.searchHistory");
         historyLayout.setVisibility(View.GONE);
      }
   }

   /**
    * Binds the fold toggle and the interested list's row and expand callbacks.
    */
   private final void bindInterestedListeners() {
      ((ImageView) this.rootView.findViewById(R.id.interested_hide)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            Intrinsics.checkNotNullExpressionValue(view, "v");
            // The button's selected flag is the fold state: it is toggled, saved, then used to
            // hide or show the content, so a tap on an unfolded section stores true and sets the
            // content to 8 (GONE).
            view.setSelected(!view.isSelected());
            Prefs.putBoolean("key_fold_interested_view", view.isSelected());
            SearchLayout content = (SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content);
            Intrinsics.checkNotNullExpressionValue(content, "rootRv.interested_content");
            content.setVisibility(view.isSelected() ? 8 : 0);
         }
      });
      ((SearchLayout) this.rootView.findViewById(R.id.interested_content)).setOnItemTitleClickListener((SearchLayout.ItemTitleClickListener) GuessItemClickHandler.INSTANCE);
      ((SearchLayout) this.rootView.findViewById(R.id.interested_content)).setOnMoreClickListener((SearchLayout.MoreClickListener) (new SearchLayout.MoreClickListener() {
         @Override
         public final void onShowMore(boolean showMore) {
            // Uses the same clear, setHide and reload pattern as the history list, reading titles
            // from the data cache on each call.
            if (showMore) {
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).clearItems();
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).setHide(false);
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).setData(SearchDataCache.getInstance().getInterestedTitles());
            } else {
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).clearItems();
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).setHide(true);
               ((SearchLayout) SearchRecommendHolder.this.getRootView().findViewById(R.id.interested_content)).setData(SearchDataCache.getInstance().getInterestedTitles());
            }
         }
      }));
   }

   /**
    * Unlike history, the empty case hides only the header; the content's visibility is then set by
    * the fold preference below, whether or not titles exist.
    */
   private final void updateInterestedVisibility() {
      Collection titles = SearchDataCache.getInstance().getInterestedTitles();
      if (titles != null && !titles.isEmpty()) {
         RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.interested_header);
         Intrinsics.checkNotNullExpressionValue(header, "rootRv.interested_header");
         header.setVisibility(View.VISIBLE);
         ((SearchLayout) this.rootView.findViewById(R.id.interested_content)).clearItems();
         ((SearchLayout) this.rootView.findViewById(R.id.interested_content)).setHide(false);
         ((SearchLayout) this.rootView.findViewById(R.id.interested_content)).setData(SearchDataCache.getInstance().getInterestedTitles());
      } else {
         RelativeLayout header = (RelativeLayout) this.rootView.findViewById(R.id.interested_header);
         Intrinsics.checkNotNullExpressionValue(header, "rootRv.interested_header");
         header.setVisibility(View.GONE);
      }

      // Restore the folded state the user last chose
      if (Prefs.getBoolean("key_fold_interested_view", false)) {
         // A saved fold of true gives a selected button and GONE content, the same state the
         // toggle listener leaves after folding.
         ImageView hideButton = (ImageView) this.rootView.findViewById(R.id.interested_hide);
         Intrinsics.checkNotNullExpressionValue(hideButton, "rootRv.interested_hide");
         hideButton.setSelected(true);
         SearchLayout content = (SearchLayout) this.rootView.findViewById(R.id.interested_content);
         Intrinsics.checkNotNullExpressionValue(content, "rootRv.interested_content");
         content.setVisibility(View.GONE);
      } else {
         // This is also the state when the key was never saved, since the default is false:
         // unfolded and visible.
         ImageView hideButton = (ImageView) this.rootView.findViewById(R.id.interested_hide);
         Intrinsics.checkNotNullExpressionValue(hideButton, "rootRv.interested_hide");
         hideButton.setSelected(false);
         SearchLayout content = (SearchLayout) this.rootView.findViewById(R.id.interested_content);
         Intrinsics.checkNotNullExpressionValue(content, "rootRv.interested_content");
         content.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Rebuilds the suggestion row from buildSuggestChannels and shows it only when at least one
    * category qualifies.
    */
   private final void updateSuggest() {
      List<ChannleBean> channels = this.buildSuggestChannels();
      if (!channels.isEmpty()) {
         ((RecyclerView) this.rootView.findViewById(R.id.suggest_layout)).removeAllViews();
         // Only the keys reach the adapter, and the titles set in buildSuggestChannels go unused
         // here; for example, with movie and music available, the adapter gets [moviecatetag,
         // musiccatetag].
         ArrayList<String> keys = new ArrayList<>();
         for (ChannleBean bean : channels) {
            keys.add(bean.key);
         }

         // A new horizontal layout manager and a new adapter are set on each call, replacing the
         // previous ones.
         LinearLayoutManager manager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
         RecyclerView managerView = (RecyclerView) this.rootView.findViewById(R.id.suggest_layout);
         Intrinsics.checkNotNullExpressionValue(managerView, "rootRv.suggest_layout");
         managerView.setLayoutManager(manager);
         RecyclerView adapterView = (RecyclerView) this.rootView.findViewById(R.id.suggest_layout);
         Intrinsics.checkNotNullExpressionValue(adapterView, "rootRv.suggest_layout");
         StringListAdapter adapter = new StringListAdapter(keys);
         adapter.setData(keys);
         adapterView.setAdapter(adapter);
         RecyclerView suggestView = (RecyclerView) this.rootView.findViewById(R.id.suggest_layout);
         Intrinsics.checkNotNullExpressionValue(suggestView, "rootRv.suggest_layout");
         suggestView.setVisibility(View.VISIBLE);
      } else {
         // With no categories the row is hidden, and its earlier adapter is left in place.
         RecyclerView suggestView = (RecyclerView) this.rootView.findViewById(R.id.suggest_layout);
         Intrinsics.checkNotNullExpressionValue(suggestView, "rootRv.suggest_layout");
         suggestView.setVisibility(View.GONE);
      }
   }

   /**
    * Returns the categories in the fixed order adultcatetag, moviecatetag, musiccatetag, including
    * each one only when the data cache has a non-null hot-key list for it; the result is empty
    * when the download-button preference reads false.
    */
   private final List<ChannleBean> buildSuggestChannels() {
      ArrayList<ChannleBean> channels = new ArrayList<>();
      // Category suggestions are only offered when the download button is enabled
      if (Prefs.getBoolean("mmkv_key_need_show_download_button")) {
         // A hot-key list that is non-null but empty still adds its category.
         if (SearchDataCache.getInstance().getHotkeyList("adultcatetag") != null) {
            ChannleBean bean = new ChannleBean();
            bean.title = ResourceUtil.getString(R.string.search_tab_hot_query);
            bean.key = "adultcatetag";
            channels.add(bean);
         }

         if (SearchDataCache.getInstance().getHotkeyList("moviecatetag") != null) {
            ChannleBean bean = new ChannleBean();
            bean.title = ResourceUtil.getString(R.string.tab_movie);
            bean.key = "moviecatetag";
            channels.add(bean);
         }

         if (SearchDataCache.getInstance().getHotkeyList("musiccatetag") != null) {
            ChannleBean bean = new ChannleBean();
            bean.title = ResourceUtil.getString(R.string.music);
            bean.key = "musiccatetag";
            channels.add(bean);
         }
      }

      return (List) channels;
   }

   /**
    * Has no members; its only instance is exposed as the Companion field.
    */
   public static final class Companion {
      private Companion() {
      }

      /**
       * The marker-taking constructor just delegates to the private one.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
