/*
 * Static helpers for the music screens: a stack blur for bitmaps, a millisecond-to-clock formatter
 * and a launcher for the music player activity. fastBlur runs a horizontal pass into separate red,
 * green and blue arrays, then a vertical pass that writes blurred colours back into the pixel
 * array. The three methods share no state.
 */
package com.syrenor.spn.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public class MusicUtils {
    public MusicUtils() {
    }

    // Stack blur of the given radius applied to a mutable copy of the bitmap.
    public static Bitmap fastBlur(Bitmap source, int radius) {
        // A null source, a failed copy or a radius below 1 all give null rather than the original;
        // the source is never written, because all writes go to the mutable copy.
        if (source == null) {
            return null;
        }

        Bitmap bitmap;
        try {
            bitmap = source.copy(source.getConfig(), true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (bitmap == null || radius < 1) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wh = w * h;
        int[] pix = new int[wh];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int wm = w - 1;
        int hm = h - 1;
        // div is the window width; with radius 2 the weights are 1, 2, 3, 2, 1, and their sum
        // (radius+1)^2 = 9 is what divsum computes through half = 3.
        int div = radius + radius + 1;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] vmin = new int[Math.max(w, h)];
        int half = div + 1 >> 1;
        int divsum = half * half;
        int dvLength = divsum * 256;
        // dv turns a weighted channel sum into its average, dv[i] = i / divsum, and is sized to
        // cover the largest sum, 255 * divsum; for radius 10 it holds 121 * 256 = 30976 ints.
        int[] dv = new int[dvLength];

        for(int i = 0; i < dvLength; ++i) {
            dv[i] = i / divsum;
        }

        // stack is a ring of div pixels: entries from the left edge through the centre add to the
        // out totals, and those right of centre add to the in totals, so each step can shift the
        // weight triangle by one pixel without summing the window again.
        int[][] stack = new int[div][3];
        int r1 = radius + 1;
        int yi = 0;
        int yw = 0;
        int[] sir;

        for(int y = 0; y < h; ++y) {
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;

            for(int i = -radius; i <= radius; ++i) {
                // Positions before the row start or past its end clamp to the edge pixel, so
                // borders blur with the repeated edge colour.
                int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0xff00) >> 8;
                sir[2] = p & 0xff;
                int rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }

            int stackPointer = radius;

            for(int x = 0; x < w; ++x) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                // Each step subtracts the out totals to drop one weight layer, evicts the oldest
                // ring entry, loads the pixel radius+1 to the right, adds the in totals, then
                // moves the new centre entry from the in side to the out side.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                sir = stack[(stackPointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (y == 0) {
                    // vmin is filled once, on the first row, and reused by every later row; it is
                    // sized max(w, h) so the vertical pass can reuse it.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }

                int p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0xff00) >> 8;
                sir[2] = p & 0xff;
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer % div];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                ++yi;
            }

            yw += w;
        }

        for(int x = 0; x < w; ++x) {
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;
            // yp starts radius rows above the top, and Math.max(0, yp) maps those rows to row 0.
            // yp stops advancing once i reaches hm: with radius 2 and a two-row image, the rows
            // read are 0, 0, 0, 1, 1.
            int yp = -radius * w;

            for(int i = -radius; i <= radius; ++i) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                int rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }

                if (i < hm) {
                    yp += w;
                }
            }

            yi = x;
            int stackPointer = radius;

            for(int y = 0; y < h; ++y) {
                // Keeps the original alpha byte and replaces only the three colour bytes with the
                // averaged values.
                pix[yi] = pix[yi] & ~0xffffff | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                sir = stack[(stackPointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (x == 0) {
                    // In this pass vmin holds row offsets already multiplied by w. They are
                    // recomputed at x == 0 before any read, overwriting the column values left by
                    // the horizontal pass.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }

                int p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi += w;
            }
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Hours appear only when non-zero and are not padded, minutes and seconds always take two
     * digits, and leftover milliseconds are dropped: 3725000 gives 1:02:05, 65000 gives 01:05,
     * 1999 gives 00:01, and zero or negative input gives an empty string.
     */
    public static String formatDuration(int millis) {
        if (millis <= 0) {
            return "";
        }

        long hours = (long)(millis / 3600000);
        long remainder = (long)millis - hours * 60L * 60L * 1000L;
        long minutes = remainder / 60000L;
        int seconds = (int)((double)(remainder - 60L * minutes * 1000L) / 1000.0);
        String secondsText;
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }

        StringBuilder builder = (new StringBuilder()).append(hours != 0L ? hours + ":" : "");
        StringBuilder minutesBuilder;
        if (minutes < 10L) {
            minutesBuilder = new StringBuilder();
            minutesBuilder.append("0");
        } else {
            minutesBuilder = new StringBuilder();
        }

        return builder.append(minutesBuilder.append(minutes).append(":").toString()).append(secondsText).toString();
    }

    /**
     * The player is named by a class-name string and receives each argument as an extra under a
     * DATA_MUSIC key, so renaming either side breaks the launch without a compile error.
     */
    public static void startMusicPlayer(Context context, String title, long seekTime, String coverUrl, String audioUrl, String author, boolean isLocal, String from, boolean isDownload) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.calmeto.main.musicplayer.MusicPlayerActivity"));
        intent.putExtra("DATA_MUSIC_PLAY_TITLE", title);
        intent.putExtra("DATA_MUSIC_PLAY_SEEKTIME", seekTime);
        intent.putExtra("DATA_MUSIC_PLAY_COVERURL", coverUrl);
        intent.putExtra("DATA_MUSIC_PLAY_AUDIOURL", audioUrl);
        intent.putExtra("DATA_MUSIC_PLAY_AUTHOR", author);
        intent.putExtra("DATA_MUSIC_ISLOCAL", isLocal);
        intent.putExtra("DATA_MUSIC_FROM", from);
        intent.putExtra("DATA_MUSIC_IS_DOWNLOAD", isDownload);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
