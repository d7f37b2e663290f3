/*
 * Switches the stored search engine when a picker menu item is clicked, using the item id as the
 * engine id. It then reports the change twice: once as a full analytics event carrying the new
 * engine name, and once as a payload whose action is the new name and whose arrt is the previous
 * name.
 */
package com.syrenor.spn.locationbar;

import android.content.Context;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.ui.OnMenuItemClickListener;
import com.common.unit.report.ReportPayload;

final class EngineSwitchListener implements OnMenuItemClickListener {
   public static final EngineSwitchListener INSTANCE;

   static {
      INSTANCE = new EngineSwitchListener();
   }

   EngineSwitchListener() {
   }

   @Override
   public final void onMenuItemClick(int itemId, Object item) {
      // Must be read before the write on the next line, or the name reported as arrt below would
      // equal the new engine's name.
      SearchEngineHelper.SearchEngine previous = AppPreferences.INSTANCE.getSearchEngineType();
      AppPreferences.INSTANCE.setSearchEngineType(SearchEngineHelper.SearchEngine.Companion.getById(itemId));
      AnalyticsFacade.logEventFull(AppContextHolder.getContext(), "sdj_browser", "click", "homepage", AppPreferences.INSTANCE.getSearchEngineType().getName());
      ReportPayload.ReportEvent.Segment payload = new ReportPayload.ReportEvent.Segment();
      SearchEngineHelper.SearchEngine current = AppPreferences.INSTANCE.getSearchEngineType();
      String name;
      if (current != null) {
         name = current.getName();
      } else {
         name = null;
      }

      payload.setAction(name);
      if (previous != null) {
         name = previous.getName();
      } else {
         name = null;
      }

      payload.setArrt(name);
      AnalyticsFacade.registerListener("sd_browser_search_switch", payload);
   }
}
