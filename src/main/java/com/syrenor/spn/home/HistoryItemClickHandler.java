/*
 * Singleton handler for history-row taps: it records the tapped title in search history, then
 * checks it is non-null and passes it to the tab controller's searchOrOpen with the labels
 * "address" and "history".
 */
package com.syrenor.spn.home;

import com.syrenor.spn.tab.TabController;
import com.calmeto.main.search.suggest.SearchHistory;
import com.calmeto.main.search.view.SearchLayout;

import kotlin.jvm.internal.Intrinsics;

final class HistoryItemClickHandler implements SearchLayout.ItemTitleClickListener {
   public static final HistoryItemClickHandler INSTANCE = new HistoryItemClickHandler();

   @Override
   public final void onItemTitle(String title) {
      SearchHistory.getInstance().addHistory(title);
      Intrinsics.checkNotNullExpressionValue(title, "title");
      TabController.INSTANCE.searchOrOpen(title, "address", "history");
   }
}
