/*
 * Listener for encoding progress as an int, for errors, for completion and for status text.
 */
package com.google.android.exoplayer3.media.encoder;

public interface EncoderCallback {

    void onProgress(int progress);

    void onError(EncodeException e);

    void onComplete();

    void onStatus(String status);

}
