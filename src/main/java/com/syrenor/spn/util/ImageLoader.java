/*
 * Static Glide helpers that load a URL or a drawable resource into an ImageView. Each helper
 * returns without doing anything when the context or view is null, or when the URL is null or
 * empty (or the resource ID is negative), so callers need not check these first. Only loadResized
 * can set a target size; the two placeholder variants always center-crop.
 */
package com.syrenor.spn.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {
    public static void load(final Context context, final String imgUrl, final ImageView imageView) {
        // Passing 0 for both sizes makes loadResized skip the override and crop.
        loadResized(context, imgUrl, imageView, 0, 0);
    }

    public static void loadResized(final Context context, final String imgUrl, final ImageView imageView, int targetWidth, int targetHeight) {
        if (context == null || imgUrl == null || imgUrl.isEmpty() || imageView == null) {
            return;
        }

        RequestBuilder<Drawable> builder = Glide.with(context).load(imgUrl);
        // Both dimensions must be positive. For example, 200 by 0 loads at Glide's default size
        // with no crop.
        if (targetWidth > 0 && targetHeight > 0) {
            builder = builder.apply(new RequestOptions().override(targetWidth, targetHeight).centerCrop());
        }
        builder.into(imageView);
    }

    public static void loadWithPlaceholder(final Context context, final String imgUrl, final ImageView imageView, int placeholderResource) {
        if (context == null || imgUrl == null || imgUrl.isEmpty() || imageView == null) {
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.centerCrop();
        requestOptions.placeholder(placeholderResource);
        Glide.with(context).load(imgUrl).apply(requestOptions).into(imageView);
    }

    public static void loadResource(final Context context, final int resourceId, final ImageView imageView, int placeholderResource) {
        // Only negative IDs are rejected, so an ID of 0 still reaches Glide.
        if (context == null || resourceId < 0 || imageView == null) {
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.centerCrop();
        requestOptions.placeholder(placeholderResource);
        Glide.with(context).load(resourceId).apply(requestOptions).into(imageView);
    }

}
