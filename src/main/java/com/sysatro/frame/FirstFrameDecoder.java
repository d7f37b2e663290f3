/*
 * Decodes frame 0 of a sequence into a caller-supplied bitmap using a newly created decoder,
 * passing -1 as the previous frame, just as the drawable's constructor does.
 */
package com.sysatro.frame;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class FirstFrameDecoder {
    public static final FirstFrameDecoder instance = new FirstFrameDecoder();

    private FirstFrameDecoder() {
    }

    public final void decodeFirstFrame(FrameSequence sequence, Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(sequence, "sequence");
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        sequence.createDecoder().decodeFrame(0, bitmap, -1);
    }
}
