package com.norvilor.codec.exception;

/**
 * A percent-encoded text that cannot be decoded.
 */
public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
