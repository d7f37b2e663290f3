/*
 * Receives the converted site list at the end of the favorite-list chain, copies it into the list
 * the grid adapter displays, redraws the grid and then reports that same list to an optional
 * callback. It is a one-argument Kotlin function object, so invoke only casts its argument and
 * delegates to applyResult.
 */
package com.syrenor.spn.home.search;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.spn.home.sitegrid.SiteGridAdapter;

import java.util.ArrayList;

final class ListUpdater extends Lambda implements Function1 {
    final ArrayList<GridSiteItem> modelList;
    final SiteGridAdapter adapter;
    final SiteDataHelper.DataCallback dataCallback;

    @Override
    public Object invoke(Object p1) {
        applyResult((ArrayList<GridSiteItem>) p1);
        return Unit.INSTANCE;
    }

    public final void applyResult(ArrayList<GridSiteItem> it) {
        modelList.clear();
        modelList.addAll(it);
        adapter.notifyDataSetChanged();
        SiteDataHelper.DataCallback cb = dataCallback;
        if (cb != null) {
            cb.onDataLoaded(modelList);
        }
    }

    ListUpdater(ArrayList<GridSiteItem> mModelList, SiteGridAdapter mAdapter, SiteDataHelper.DataCallback dataCallback) {
        super(1);
        this.modelList = mModelList;
        this.adapter = mAdapter;
        this.dataCallback = dataCallback;
    }
}
