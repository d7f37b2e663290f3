/*
 * An abstract AdItem with icon and cover image fields. loadIconBitmap fetches the icon through
 * ImageLoader and, once a bitmap arrives, stores it and calls the subclass's render().
 */
package co.calmeto.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.image.ImageCallback;
import co.calmeto.lib.ad.image.ImageLoader;

public abstract class IconAd extends AdItem {
    public String iconUrl;
    public AdCallback iconLoader;
    public Bitmap iconBitmap;
    public String coverUrl;
    public AdCallback coverLoader;
    public Bitmap coverBitmap;

    // Default-argument bridge: bit 1 of the mask means the argument was left out.
    public static void loadIconBitmap$default(IconAd ad, String priority, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadIconBitmap");
        }
        // Mask 1 passes null for priority, and mask 0 passes the given value.
        ad.loadIconBitmap((mask & 1) != 0 ? null : priority);
    }

    /**
     * Nothing is fetched, and render() is not called, when iconUrl is null or empty; a null
     * context is handed on as null.
     */
    public final void loadIconBitmap(String priority) {
        if (!TextUtils.isEmpty(this.iconUrl)) {
            Context context = this.context;
            ImageLoader.instance.loadBitmap(context != null ? context.getApplicationContext() : null, this.iconUrl, new ImageCallback() {
                @Override
                public void onLoadComplete(String uri, String priority, Bitmap bitmap) {
                    // A null bitmap leaves iconBitmap as it was and skips render().
                    if (bitmap != null) {
                        IconAd.this.iconBitmap = bitmap;
                        IconAd.this.render();
                    }

                }
            });
        }

    }

    public abstract void render();
}
