/*
 * Loads an image URL through Glide as a Bitmap and reports the result to an ImageCallback.
 * loadBitmap gets a RequestManager for the context, and loadInto builds the request and hands it a
 * BitmapTarget that remembers the URL and the callback. When Glide finishes, the target calls
 * onLoadComplete with the URL, a null priority, and either the bitmap or null if the load failed.
 */
package co.calmeto.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class ImageLoader {
    public static final ImageLoader instance = new ImageLoader();


    /**
     * Tải ảnh
     */
    public void loadBitmap(Context ctx, String imageUrl, ImageCallback callback) {
        // Glide.with ties the request to the given context, so the request follows that context's
        // lifecycle.
        RequestManager requestManager = Glide.with(ctx);
        Intrinsics.checkNotNullExpressionValue(requestManager, "Glide.with(context)");
        loadInto(requestManager, imageUrl, callback);
    }

    /**
     * Tải ảnh
     */
    private void loadInto(RequestManager requestManager, String imageUrl, ImageCallback callback) {
        // asBitmap comes before load, so the target receives a decoded Bitmap.
        requestManager
                .asBitmap()
                .load(imageUrl)
                .into(new BitmapTarget(imageUrl, callback));
    }

    private ImageLoader() {
    }

    public static final class BitmapTarget extends CustomTarget<Bitmap> {
        final String imageUrl;
        final ImageCallback callback;

        BitmapTarget(String imageUrl, ImageCallback callback) {
            this.imageUrl = imageUrl;
            this.callback = callback;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            callback.onLoadComplete(imageUrl, null, resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            callback.onLoadComplete(imageUrl, null, null);
        }

        /**
         * Nothing is done when Glide clears the target, so the callback gets no notice that a
         * delivered bitmap was released.
         */
        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }

}
