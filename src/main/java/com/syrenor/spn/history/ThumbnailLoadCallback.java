/*
 * Runs when the icon-first thumbnail load for a row finishes and, on failure, falls back to
 * decoding the entry's stored logo through the loader it was given. Its success callback resets
 * the entry's status to 0, so later binds try the stored logo first.
 */
package com.syrenor.spn.history;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.HistoryEntity;
import com.sysatro.imageload.ImageLoader;
import com.sysatro.imageload.ImageViewLoader;

import free.speedvpn.video.downloader.R;

final class ThumbnailLoadCallback extends Lambda<Unit> implements Function3<String, Boolean, String, Unit> {
    final RecordViewHolder recordViewHolder;
    final HistoryEntity info;
    /**
     * The same bitmap transform the holder built for this entry, reused for the fallback.
     */
    final Function1 loader;

    ThumbnailLoadCallback(RecordViewHolder recordViewHolder, HistoryEntity info, Function1 loader) {
        super(3);
        this.recordViewHolder = recordViewHolder;
        this.info = info;
        this.loader = loader;
    }

    @Override
    public Unit invoke(String str, Boolean bool, String str2) {
        onThumbnailLoad(str, bool.booleanValue(), str2);
        return Unit.INSTANCE;
    }

    public final void onThumbnailLoad(String it, boolean z, String str) {
        Intrinsics.checkNotNullParameter(it, "url");
        // Skipped when the holder now shows a different entry, so a stale fallback cannot
        // overwrite the recycled row's image.
        if (!z && Intrinsics.areEqual(this.recordViewHolder.getInfo(), this.info)) {
            ((ImageViewLoader) ImageLoader.shared.loadWithTransform(this.info.getUrl(), this.loader).setPlaceholder(R.drawable.abc_default_web_d)).cacheOnly().setCallback((Function3<? super String, ? super Boolean, ? super String, Unit>) new ThumbnailResultCallback(this)).into(this.recordViewHolder.getThumbnailView());
        }
    }
}
