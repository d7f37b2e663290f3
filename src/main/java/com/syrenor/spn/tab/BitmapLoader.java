/*
 * Kotlin function-object singleton that maps a URL string to its favicon bitmap from
 * FaviconRepository, returning null for a null or empty URL.
 */
package com.syrenor.spn.tab;

import android.graphics.Bitmap;

import com.syrenor.spn.history.FaviconRepository;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BitmapLoader extends Lambda implements Function1 {

    public static final BitmapLoader instance;

    @Override
    public Object invoke(Object p1) {
        // The argument is cast to String, so a non-string argument throws ClassCastException.
        return loadBitmap((String) p1);
    }

    public final Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        if (url != null) {
            // An empty URL becomes null, so the repository is never queried for it.
            if (url.length() <= 0) {
                url = null;
            }

            if (url != null) {
                bitmap = FaviconRepository.INSTANCE.findFavicon(url, false);
            }
        }

        return bitmap;
    }

    BitmapLoader() {
        super(1);
    }

    static {
        instance = new BitmapLoader();
    }
}
