package com.calmeto.main.splash;

/**
 * An activity that holds the back-to-app splash and can take it away again.
 */
public interface SplashHost {
    void removeSplash(boolean isImmediate);
}
