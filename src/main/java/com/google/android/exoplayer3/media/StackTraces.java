/*
 * Turns an exception's stack trace into a String by printing it into an in-memory byte stream; a
 * null exception yields null.
 */
package com.google.android.exoplayer3.media;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StackTraces {

    public static String stackTraceToString(Exception e) {
        if (e == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (Throwable th) {
            try {
                baos.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            throw th;
        }
        try {
            baos.close();
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        // The bytes are decoded with the platform default charset, which is the same charset the
        // PrintStream used to write them.
        return baos.toString();
    }
}
