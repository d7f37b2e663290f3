package com.calmeto.main.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calmeto.main.transform.RoundedCornerTransformation;

public class ImageLoadHelper {

    public static void loadImage(Context context, String url, final ImageView imageView, Drawable imgPlaceholder, int roundedCornerPx) {
        // Invalid arguments return without touching the view, so the placeholder is not applied
        // either.
        if (context == null || url == null || url.isEmpty() || imageView == null) {
            return;
        }

        com.bumptech.glide.e.f options = new com.bumptech.glide.e.f();
        options.a(com.bumptech.glide.load.a.j.cgj);
        options.D(imgPlaceholder);
        options.b(new RoundedCornerTransformation(context, roundedCornerPx));
        com.bumptech.glide.b_2.bh(context).fK(url).a(options).i(imageView);
    }
}
