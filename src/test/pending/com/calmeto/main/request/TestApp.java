package com.calmeto.main.request;

import us.zaltemex.common.a.BaseApplication;

/** A bare application for tests of the backend calls, which read the app context from BaseApplication. */
public class TestApp extends BaseApplication {
    @Override
    protected void onProcessStart(String processName) {
    }

    @Override
    protected void onProcessNameReady(String processName) {
    }
}
