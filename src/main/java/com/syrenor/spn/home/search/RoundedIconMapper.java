/*
 * Turns a downloaded icon bitmap into a drawable with rounded corners, for use as the image
 * loader's drawable transform; invoke just casts its argument and delegates to toRounded.
 */
package com.syrenor.spn.home.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.ui.RoundedBitmapDrawable;

final class RoundedIconMapper extends Lambda implements Function1 {
    final Context context;

    @Override
    public Object invoke(Object p1) {
        return toRounded((Bitmap) p1);
    }

    public final Drawable toRounded(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(context.getResources(), bitmap);
        // The 6 dp radius is converted to pixels for the current screen density, so the corners
        // look alike across displays.
        drawable.setCornerRadius(DisplayUtils.dpToPx(context, 6f));
        return drawable;
    }

    RoundedIconMapper(Context context) {
        super(1);
        this.context = context;
    }
}
