package com.sysatro.cache;

import android.graphics.Bitmap;

import b.f.a.b_2;
import kotlin.jvm.internal.Intrinsics;
import b.f.b.z;

public final class RequestExtensionsKt {
    public static final <T extends ImageRequest.Builder, P>
    T withData(T receiver, P param, b_2<? super P, Bitmap> block) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(block, "block");

        receiver.setTag(param);
        receiver.setTransformation((b_2) z.n(block, 1));
        // A URL is built only when none is set yet; String.valueOf turns a null param into "null".
        if (receiver.getUrl() == null) {
            receiver.setUrl(Request2.Scheme.MakeScheme.MAKE.buildUri(String.valueOf(param)));
        }
        return receiver;
    }
}
