package com.syrenor.spn.tab.webvideo;

public interface TabRequestHandler {
    boolean handleConsoleMessage(int i, String str, int i2, String str2);
}
