/*
 * Maps the site records from the favorite list flow to grid items. It first drops records whose
 * isSq is "1" when the "mmkv_key_need_show_tt" preference is false.
 */
package com.syrenor.spn.home.search;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.spn.home.gridsite.SiteInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.zaltemex.common.cache.Prefs;

final class SiteListConverter extends Lambda implements Function1 {
    public static final SiteListConverter INSTANCE = new SiteListConverter();

    @Override
    public Object invoke(Object value) {
        return convert((List) value);
    }

    public final ArrayList<GridSiteItem> convert(List<SiteInfo> list) {
        ArrayList<GridSiteItem> result = new ArrayList();
        ArrayList kept = new ArrayList();
        // The preference defaults to true, so an unset key keeps every record; a null list gives
        // an empty result either way.
        if (Prefs.getBoolean("mmkv_key_need_show_tt", true)) {
            if (list != null) {
                kept.addAll(list);
            }
        } else if (list != null) {
            Iterator filtered = list.iterator();

            while (filtered.hasNext()) {
                SiteInfo item = (SiteInfo) filtered.next();
                if (!Intrinsics.areEqual(item.getIsSq(), "1")) {
                    kept.add(item);
                }
            }
        }

        Iterator filtered1 = kept.iterator();

        while (filtered1.hasNext()) {
            SiteInfo info = (SiteInfo) filtered1.next();
            GridSiteItem item = new GridSiteItem();
            item.setTitle(info.getTitle());
            item.setUrl(info.getUrl());
            // isSq, orderIn and isHot are converted with Integer.valueOf, so a non-numeric value
            // throws and the whole list fails; for example, isSq "1" and isHot "0" give spanX 1
            // and spanY 0.
            Integer isSq = Integer.valueOf(info.getIsSq());
            item.setSpanX(isSq);
            item.setType(info.getType());
            // Only an isRec of exactly "1" enables the item; any other value, null included,
            // leaves it disabled.
            boolean isRec = Intrinsics.areEqual(info.getIsRec(), "1");
            item.setEnabled(isRec);
            item.setLogoUrl(info.getLogoUrl());
            Integer orderIn = Integer.valueOf(info.getOrderIn());
            item.setOrder(orderIn);
            Integer isHot = Integer.valueOf(info.getIsHot());
            item.setSpanY(isHot);
            result.add(item);
        }

        return result;
    }

    private SiteListConverter() {
        super(1);
    }
}
