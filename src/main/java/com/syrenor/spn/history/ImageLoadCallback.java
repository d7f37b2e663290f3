/*
 * Runs when a row's stored-logo thumbnail load finishes and, if that load failed, retries with the
 * site's icon URL from cache. Its success callback records the working source on the entry, so the
 * next bind of that entry tries the icon first.
 */
package com.syrenor.spn.history;

import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.dao.gen.HistoryEntity;
import com.syrenor.process.UrlUtils;
import com.sysatro.imageload.ImageLoader;

import free.speedvpn.video.downloader.R;

final class ImageLoadCallback extends Lambda<Unit> implements Function3<String, Boolean, String, Unit> {
    final RecordViewHolder recordViewHolder;
    final HistoryEntity info;

    ImageLoadCallback(RecordViewHolder recordViewHolder, HistoryEntity info) {
        super(3);
        this.recordViewHolder = recordViewHolder;
        this.info = info;
    }

    @Override
    public Unit invoke(String str, Boolean bool, String str2) {
        onFallbackLoad(str, bool.booleanValue(), str2);
        return Unit.INSTANCE;
    }

    public final void onFallbackLoad(String it, boolean z, String str) {
        Intrinsics.checkNotNullParameter(it, "<anonymous parameter 0>");
        // The holder may have been recycled for another entry while the load ran. Comparing the
        // bound entry stops a late fallback from drawing into another row.
        if (!z && Intrinsics.areEqual(this.recordViewHolder.getInfo(), this.info)) {
            String str2 = "https://" + this.info.getUrl();
            if (StringsKt.startsWith(this.info.getUrl(), "http", false)) {
                str2 = this.info.getUrl();
            }
            ImageLoader.shared.load(UrlUtils.getIconUrl(str2)).setPlaceholder(R.drawable.abc_default_web_d).cacheOnly().setCallback((Function3<? super String, ? super Boolean, ? super String, Unit>) new LoadResultCallback(this)).into(this.recordViewHolder.getThumbnailView());
        }
    }
}
