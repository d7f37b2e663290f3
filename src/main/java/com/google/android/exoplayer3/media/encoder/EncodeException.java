/*
 * Checked exception that stores an integer error code next to its message.
 */
package com.google.android.exoplayer3.media.encoder;

public class EncodeException extends Exception {

    private int mErrorCode;


    public EncodeException(int code, String message) {
        super(message);
        mErrorCode = code;
    }

}
