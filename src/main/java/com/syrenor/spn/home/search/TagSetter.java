/*
 * Completes the add-favorite flow from bindSiteTag: ignoring the save result, it tags the text
 * view and passes the site item given at construction to the optional callback.
 */
package com.syrenor.spn.home.search;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.spn.home.gridsite.GridSiteManager;

final class TagSetter extends Lambda implements Function1 {
    final TextView textView;
    final SiteDataHelper.SiteCallback callBack;
    final GridSiteItem data;

    @Override
    public Object invoke(Object value) {
        onResult((GridSiteManager.SaveResult) value);
        return Unit.INSTANCE;
    }

    public final void onResult(GridSiteManager.SaveResult it) {
        // String.valueOf(true) stores the string "true", not a Boolean, so readers must compare it
        // as a string.
        textView.setTag(String.valueOf(true));
        SiteDataHelper.SiteCallback cb = callBack;
        if (cb != null) {
            cb.onSiteSelected(data);
        }
    }

    TagSetter(TextView textView, SiteDataHelper.SiteCallback callBack, GridSiteItem data) {
        super(1);
        this.textView = textView;
        this.callBack = callBack;
        this.data = data;
    }
}
