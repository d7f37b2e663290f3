package com.norvilor.codec.exception;

/**
 * A character that is not a hexadecimal digit where one is required.
 */
public class InvalidHexException extends Exception {
    public InvalidHexException(String message) {
        super(message);
    }
}
