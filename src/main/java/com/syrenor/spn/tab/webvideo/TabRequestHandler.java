/*
 * Declares one callback that takes error details and returns a boolean.
 */
package com.syrenor.spn.tab.webvideo;

public interface TabRequestHandler {
    boolean handleConsoleMessage(int errorId, String failingUrl, int failingCode, String description);
}
