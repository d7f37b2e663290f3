/*
 * Function object that turns a string key into a Bitmap by looking it up in FaviconRepository,
 * returning null for a null or empty key.
 */
package com.syrenor.spn.tab.switcher;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.history.FaviconRepository;

final class ThumbnailDecoder extends Lambda implements Function1 {
    public static final ThumbnailDecoder INSTANCE = new ThumbnailDecoder();

    @Override
    public Object invoke(Object bitmapStr) {
        // The argument must be a String or null; any other type fails the cast.
        return decodeThumbnail((String) bitmapStr);
    }

    public final Bitmap decodeThumbnail(String bitmapStr) {
        Bitmap result = null;

        if (bitmapStr != null) {
            if (bitmapStr.length() > 0) {
                result = FaviconRepository.INSTANCE.findFavicon(bitmapStr, false);
            }
        }

        return result;
    }

    ThumbnailDecoder() {
        super(1);
    }
}
