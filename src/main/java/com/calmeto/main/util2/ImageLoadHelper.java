/*
 * Loads a URL into an ImageView through Glide with automatic disk caching, a placeholder and a
 * rounded-corner transformation of the given pixel radius. Nothing loads when the context, URL or
 * view is null or the URL is empty.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calmeto.main.transform.RoundedCornerTransformation;

public class ImageLoadHelper {

    public static void loadImage(Context context, String url, final ImageView imageView, Drawable imgPlaceholder, int roundedCornerPx) {
        if (context == null || url == null || url.isEmpty() || imageView == null) {
            return;
        }

        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        options.placeholder(imgPlaceholder);
        options.transform(new RoundedCornerTransformation(context, roundedCornerPx));
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
