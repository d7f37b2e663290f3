package co.calmeto.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;

import b.f.b.Intrinsics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.e.a.h;

public final class ImageLoader {
    public static final ImageLoader instance = new ImageLoader();


    /**
     * Tải ảnh
     */
    public void loadBitmap(Context ctx, String imageUrl, ImageCallback callback) {
        // Glide ties the request to the lifecycle of ctx, so an activity context stops the load
        // when the activity is destroyed.
        RequestManager requestManager = Glide.with(ctx);
        Intrinsics.i(requestManager, "Glide.with(context)");
        loadInto(requestManager, imageUrl, callback);
    }

    /**
     * Tải ảnh
     */
    private void loadInto(RequestManager requestManager, String imageUrl, ImageCallback callback) {
        // asBitmap comes after load, so the target receives a decoded Bitmap.
        requestManager
                .load(imageUrl)
                .asBitmap()
                .into(new BitmapTarget(callback));
    }

    private ImageLoader() {
    }

    /**
     * Keeps the callback given to loadBitmap for this one request.
     */
    public static final class BitmapTarget extends h<Bitmap> {
        final ImageCallback callback;

        BitmapTarget(ImageCallback callback) {
            this.callback = callback;
        }
    }

}
