/*
 * Blurs images for Glide: transform copies the decoded bitmap, runs the RenderScript intrinsic
 * blur over it, and writes the result back into the copy. updateDiskCacheKey adds the radius to
 * the cache key, so blurs with different radii are cached separately.
 */
package com.calmeto.main.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {
    private Context context;
    private int radius;

    public BlurTransformation(Context context, int radius) {
        // Keeps the application context, so this object holds no Activity or other short-lived
        // context.
        this.context = context.getApplicationContext();
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A mutable ARGB_8888 copy matches the four-bytes-per-pixel U8_4 element and can receive
        // copyTo, leaving toTransform untouched.
        Bitmap blurredBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        // A fresh RenderScript context is created for every image and destroyed before returning.
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(input);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values throw.
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(blurredBitmap);
        // Frees the native allocations, the script and the context once the pixels are copied out.
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.destroy();

        return blurredBitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // For example, radius 10 hashes the text blur transformation10.
        messageDigest.update(("blur transformation" + radius).getBytes());
    }
}
