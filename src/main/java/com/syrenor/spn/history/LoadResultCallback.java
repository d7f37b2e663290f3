/*
 * Finishes the icon fallback that follows a failed stored-logo load. On success it sets the
 * entry's status to 1, which makes the row's next thumbnail load start with the icon instead of
 * the stored logo.
 */
package com.syrenor.spn.history;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LoadResultCallback extends Lambda<Unit> implements Function3<String, Boolean, String, Unit> {
    final ImageLoadCallback imageLoadCallback;

    LoadResultCallback(ImageLoadCallback imageLoadCallback) {
        super(3);
        this.imageLoadCallback = imageLoadCallback;
    }

    @Override
    public Unit invoke(String str, Boolean bool, String str2) {
        onFallbackFinished(str, bool.booleanValue(), str2);
        return Unit.INSTANCE;
    }

    public final void onFallbackFinished(String str, boolean z, String str2) {
        Intrinsics.checkNotNullParameter(str, "url");
        // A failed icon load leaves the status untouched.
        if (z) {
            this.imageLoadCallback.info.setStatus(1);
        }
    }
}
