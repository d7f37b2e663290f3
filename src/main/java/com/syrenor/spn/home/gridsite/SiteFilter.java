/*
 * Turns the fetched site info list into GridSiteItem rows for the add screen. A stored preference
 * decides whether entries whose is_sq is "1" are kept. Each kept entry is then copied field by
 * field into a new item, and the items are returned in a fresh list.
 */
package com.syrenor.spn.home.gridsite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.GridSiteItem;
import us.zaltemex.common.cache.Prefs;

final class SiteFilter extends Lambda implements Function1 {
   public static final SiteFilter INSTANCE = new SiteFilter();

   public final ArrayList<GridSiteItem> filterSites(List<SiteInfo> list) {
      ArrayList<GridSiteItem> result = new ArrayList();
      List<SiteInfo> filtered = new ArrayList();

      SiteInfo info;
      Iterator<SiteInfo> iterator;
      // With the flag off, sites whose is_sq is "1" are left out
      if (Prefs.getBoolean("mmkv_key_need_show_tt", true)) {
         if (list != null) {
            iterator = list.iterator();

            while(iterator.hasNext()) {
               info = iterator.next();
               filtered.add(info);
            }
         }
      } else if (list != null) {
         iterator = list.iterator();

         while(iterator.hasNext()) {
            info = iterator.next();
            if (!Intrinsics.areEqual(info.getIsSq(), "1")) {
               filtered.add(info);
            }
         }
      }

      iterator = filtered.iterator();

      while(iterator.hasNext()) {
         SiteInfo m = iterator.next();
         GridSiteItem item = new GridSiteItem();
         item.setTitle(m.getTitle());
         item.setUrl(m.getUrl());
         // is_sq, order_in and is_hot go through Integer.valueOf, so a null or non-numeric string
         // throws NumberFormatException and no list is returned. For example, is_sq "1" gives
         // spanX 1, while enabled is true only when is_rec is exactly "1".
         Integer value = Integer.valueOf(m.getIsSq());
         item.setSpanX(value);
         item.setEnabled(Intrinsics.areEqual(m.getIsRec(), "1"));
         value = Integer.valueOf(m.getOrderIn());
         item.setOrder(value);
         value = Integer.valueOf(m.getIsHot());
         item.setSpanY(value);
         result.add(item);
      }

      return result;
   }

   @Override
   public Object invoke(Object list) {
      return this.filterSites((List)list);
   }

   SiteFilter() {
      super(1);
   }
}
