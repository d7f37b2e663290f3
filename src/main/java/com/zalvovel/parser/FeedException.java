/*
 * Checked exception for feed failures, built with no detail, a message, or a wrapped cause.
 */
package com.zalvovel.parser;

public class FeedException extends Exception {

    public FeedException() {
    }

    public FeedException(String detailMessage) {
        super(detailMessage);
    }

    public FeedException(Throwable throwable) {
        super(throwable);
    }
}
