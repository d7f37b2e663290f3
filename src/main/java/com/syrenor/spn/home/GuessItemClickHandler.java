/*
 * Stateless singleton handler for recommended-title taps: it throws if the title is null, then
 * passes it to the tab controller's searchOrOpen with the labels "address" and "guess".
 */
package com.syrenor.spn.home;

import com.syrenor.spn.tab.TabController;
import com.calmeto.main.search.view.SearchLayout;

import kotlin.jvm.internal.Intrinsics;

final class GuessItemClickHandler implements SearchLayout.ItemTitleClickListener {
   public static final GuessItemClickHandler INSTANCE = new GuessItemClickHandler();

   @Override
   public final void onItemTitle(String title) {
      Intrinsics.checkNotNullExpressionValue(title, "title");
      TabController.INSTANCE.searchOrOpen(title, "address", "guess");
   }
}
