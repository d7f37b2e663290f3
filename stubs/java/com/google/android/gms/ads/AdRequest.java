// Stand-in for the Google Mobile Ads SDK (not served): an ad request (no targeting is used).
package com.google.android.gms.ads;

public class AdRequest {
    /** The SDK's code for a request it cannot serve (here: no ad unit id). */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
