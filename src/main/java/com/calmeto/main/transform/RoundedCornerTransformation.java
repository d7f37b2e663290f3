/*
 * Gives images rounded corners for Glide. The constructor converts the radius from dp to pixels.
 * transform paints the source through a BitmapShader into a rounded rectangle on an ARGB_8888
 * bitmap of the same size. Regions outside the rounded corners are not drawn. The pixel radius
 * also goes into the disk cache key, so different radii are cached separately.
 */
package com.calmeto.main.transform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornerTransformation extends BitmapTransformation {
    private float cornerRadius;

    public RoundedCornerTransformation(Context context, int radius) {
        // Uses the system display density; for example, radius 8 at density 2.0 gives 16-pixel
        // corners.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        cornerRadius = radius * scale;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(pool, toTransform);
    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap bitmap) {
        // A null source yields null instead of an exception.
        if (bitmap == null) {
            return null;
        }
        // Reuses a pooled bitmap of the same size when one is returned, otherwise allocates a new
        // one.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader samples the source at matching coordinates, so only the rounded rectangle's
        // outline trims the image.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Anti-aliasing smooths the curved corner edges.
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // The result keeps the source dimensions.
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key joins the class name and the pixel radius, for example ending in 16.0, encoded
        // with the Key CHARSET.
        messageDigest.update((getClass().toString() + cornerRadius).getBytes(CHARSET));
    }
}
