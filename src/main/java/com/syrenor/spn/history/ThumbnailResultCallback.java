/*
 * Closes the stored-logo fallback that follows a failed icon load. A successful load sets the
 * entry's status to 0, so the row's next bind starts with the stored logo again.
 */
package com.syrenor.spn.history;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ThumbnailResultCallback extends Lambda<Unit> implements Function3<String, Boolean, String, Unit> {
    final ThumbnailLoadCallback thumbnailLoadCallback;

    ThumbnailResultCallback(ThumbnailLoadCallback thumbnailLoadCallback) {
        super(3);
        this.thumbnailLoadCallback = thumbnailLoadCallback;
    }

    @Override
    public Unit invoke(String str, Boolean bool, String str2) {
        onThumbnailFinished(str, bool.booleanValue(), str2);
        return Unit.INSTANCE;
    }

    public final void onThumbnailFinished(String url, boolean success, String str) {
        Intrinsics.checkNotNullParameter(url, "url");
        // A failed fallback leaves the status as it was, so the icon stays first next time.
        if (success) {
            this.thumbnailLoadCallback.info.setStatus(0);
        }
    }
}
