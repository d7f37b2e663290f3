package com.syrenor.spn.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.e.f;
import com.bumptech.glide.i;

public class ImageLoader {
    public static void load(final Context context, final String imgUrl, final ImageView imageView) {
        loadResized(context, imgUrl, imageView, 0, 0);
    }

    public static void loadResized(final Context context, final String imgUrl, final ImageView imageView, int targetWidth, int targetHeight) {
        // Null or empty input returns without touching the view, so whatever it showed before
        // stays.
        if (context == null || imgUrl == null || imgUrl.isEmpty() || imageView == null) {
            return;
        }

        i<Drawable> builder = com.bumptech.glide.b_2.bh(context).fK(imgUrl);
        // Both sizes must be positive to resize. load() passes 0 and 0, and a call such as 200 by
        // 0 also loads at the original size.
        if (targetWidth > 0 && targetHeight > 0) {
            builder = builder.a(new f().cl(targetWidth, targetHeight).Yd());
        }
        builder.i(imageView);
    }

    public static void loadWithPlaceholder(final Context context, final String imgUrl, final ImageView imageView, int placeholderResource) {
        // Same input guard as loadResized, with no size override.
        if (context == null || imgUrl == null || imgUrl.isEmpty() || imageView == null) {
            return;
        }

        f requestOptions = new f();
        requestOptions.Yg();
        requestOptions.iJ(placeholderResource);
        com.bumptech.glide.b_2.bh(context).fK(imgUrl).a(requestOptions).i(imageView);
    }

    public static void loadResource(final Context context, final int resourceId, final ImageView imageView, int placeholderResource) {
        // Only negative ids are rejected; 0 passes through to the request.
        if (context == null || resourceId < 0 || imageView == null) {
            return;
        }

        f requestOptions = new f();
        requestOptions.Yg();
        requestOptions.iJ(placeholderResource);
        com.bumptech.glide.b_2.bh(context).a(resourceId).a(requestOptions).i(imageView);
    }

}
