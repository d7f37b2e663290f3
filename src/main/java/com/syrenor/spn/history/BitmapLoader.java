/*
 * Produces a thumbnail bitmap from the logo bytes saved on one history entry. The image loader
 * applies it as a transform when a row shows its stored logo. The string argument is null-checked
 * but plays no part in the result.
 */
package com.syrenor.spn.history;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.util.BitmapUtils;
import com.syrenor.dao.gen.HistoryEntity;

final class BitmapLoader extends Lambda<Bitmap> implements Function1<String, Bitmap> {
    final HistoryEntity info;

    BitmapLoader(HistoryEntity historyEntity) {
        super(1);
        this.info = historyEntity;
    }

    @Override
    public Bitmap invoke(String str) {
        return decodeThumbnail(str);
    }

    public final Bitmap decodeThumbnail(String queryUrl) {
        Intrinsics.checkNotNullParameter(queryUrl, "queryUrl");
        byte[] logoBytes = this.info.getLogoBytes();
        if (logoBytes != null) {
            return BitmapUtils.decodeBitmap(logoBytes, 0, logoBytes.length, 20, 20);
        }
        return null;
    }
}
