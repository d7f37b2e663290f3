/*
 * Holds a success flag and an untyped result object. Both are set only in the constructor and read
 * through getters.
 */
package com.google.android.exoplayer3.media.encoder;

public class EncodeResult {

    private boolean success;
    private Object result;

    public EncodeResult(boolean success, Object result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }
}
