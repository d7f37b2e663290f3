/*
 * Loads the favorite sites for the grid, loads each cell's icon, and adds a site as a favorite.
 * loadSites chains GridSiteManager's favorite list flow through SiteListConverter and ListUpdater
 * under the context's lifecycle; loadIcon chooses a bundled resource, a placeholder or the image
 * loader; bindSiteTag runs the add-favorite flow into TagSetter.
 */
package com.syrenor.spn.home.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.spn.home.gridsite.GridSiteManager;
import com.syrenor.spn.home.sitegrid.SiteGridAdapter;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.cache.LoadRequest;
import com.sysatro.chain.Chain;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.imageload.ImageLoader;
import com.sysatro.imageload.ImageViewLoader;
import com.sysatro.lifecycle.StateTracker;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;

public final class SiteDataHelper {

    public final void loadSites(SiteGridAdapter mAdapter, Context context, ArrayList<GridSiteItem> mModelList, DataCallback dataCallback) {
        RequestExtensionsKt.withLifecycle(
                (Chain) GridSiteManager.instance.getFavoriteListFlow()
                        .map(SiteListConverter.INSTANCE)
                        .map(new ListUpdater(mModelList, mAdapter, dataCallback))
                        .onWorker(),
                new StateTracker().bindContext(context))
                .runWithoutListener(null);
    }

    public final void loadIcon(GridSiteItem bindData, ImageView iconIv, Context context) {
        LoadRequest.Scheme it = LoadRequest.Scheme.Resolver.resolve(bindData.resolveLogoUrl());
        // The filter is cleared first because the grid recycles image views, and a tint from a
        // previously bound item would otherwise remain.
        iconIv.clearColorFilter();
        // A nonzero icon other than -1 is treated as a drawable resource and takes priority over
        // the logo URL, drawn with a translucent black tint.
        if (bindData.getIcon() != 0 && bindData.getIcon() != -1) {
            iconIv.setImageResource(bindData.getIcon());
            iconIv.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#99000000"), PorterDuff.Mode.SRC_IN));
        } else if (Intrinsics.areEqual(it, LoadRequest.Scheme.UNKNOWN.INSTANCE)) {
            iconIv.setImageResource(R.drawable.file_type_unknow);
        } else {
            ImageViewLoader load = ImageLoader.shared.load(bindData.resolveLogoUrl());
            // Only asset URLs load without restriction; a request for any other scheme gets
            // cacheOnly set.
            if (!Intrinsics.areEqual(it, LoadRequest.Scheme.ASSETS.INSTANCE)) {
                load.cacheOnly();
            }
            load.setDrawableTransform(new RoundedIconMapper(context)).into(iconIv);
        }
    }

    public final void bindSiteTag(DaoSession session, GridSiteItem data, TextView textView, SiteCallback callBack) {
        // The item is passed as the flow's input, and TagSetter marks the text view once the flow
        // maps its result.
        GridSiteManager.instance.addFavoriteFlow(session)
                .map(new TagSetter(textView, callBack, data))
                .onWorker()
                .runWithoutListener(data);
    }

    public interface SiteCallback {
        void onSiteSelected(GridSiteItem site);
    }

    public interface DataCallback {
        void onDataLoaded( ArrayList<GridSiteItem>  sites);
    }

}
