/*
 * Compresses a string's UTF-8 bytes with GZIP and returns them as single-line Base64 text. Null,
 * empty or failed input gives null.
 */
package com.calmeto.main.util2;

import android.util.Base64;

import com.common.unit.state.CacheState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static String gzipCompress(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }

        String result = null;
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(byteOs);
            gzip.write(content.getBytes("UTF-8"));
            // Closing the GZIP stream writes the final block and trailer, so the buffer must be
            // read only after this.
            gzip.close();
            // NO_WRAP keeps the Base64 output free of line breaks.
            result = Base64.encodeToString(byteOs.toByteArray(), Base64.NO_WRAP);
        } catch (IOException exp) {
            CacheState.logError("gzip compress error.", exp.getMessage());
            result = null;
        } finally {
            try {
                byteOs.close();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }

        return result;
    }
}
