/*
 * Checks the animated-frame code against the two-frame GIF below. The drawable is expected to
 * paint frame 0 on its first draw. A decoder made from a parsed sequence fills a bitmap the caller
 * owns, and returns the delay of the frame it decoded.
 */
package com.sysatro.frame;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedFrameTest {

    /** A 1x1 GIF: frame 0 red for 100 ms, frame 1 blue for 200 ms. */
    private static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xF9, 4, 0, 20, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0,
            0x3B};

    @Test
    public void drawableShowsFirstFrameAndDecoderStepsThroughFrames() {
        AnimatedFrameDrawable drawable = new AnimatedFrameDrawable(GIF);
        Bitmap shown = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Bounds match the 1x1 target bitmap, so the one pixel read back is exactly what the
        // drawable painted.
        drawable.setBounds(0, 0, 1, 1);
        drawable.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(0, 0));

        FrameSequence sequence = FrameSequence.decodeByteArray(GIF);
        assertEquals(2, sequence.getFrameCount());
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        FrameSequence.Decoder decoder = sequence.createDecoder();
        // Frames are decoded out of order, index 1 first, with -1 as the last argument; the
        // expected return of 200 is that frame's delay in milliseconds.
        assertEquals(200, decoder.decodeFrame(1, frame, -1));
        assertEquals(Color.BLUE, frame.getPixel(0, 0));
        // Going back to frame 0 passes 1, the frame just decoded into the same bitmap; the pixel
        // must turn red again instead of staying blue.
        assertEquals(100, decoder.decodeFrame(0, frame, 1));
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }
}
