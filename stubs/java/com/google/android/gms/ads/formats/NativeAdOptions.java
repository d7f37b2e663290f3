// Stand-in for the Google Mobile Ads SDK (not served): native ad options (kept, not acted on).
package com.google.android.gms.ads.formats;

/**
 * No getters here, unlike the SDK's options, so the copied values can't be read.
 */
public final class NativeAdOptions {
    private final int mediaAspectRatio;
    private final int adChoicesPlacement;

    private NativeAdOptions(Builder builder) {
        mediaAspectRatio = builder.mediaAspectRatio;
        adChoicesPlacement = builder.adChoicesPlacement;
    }

    public static final class Builder {
        private int mediaAspectRatio;
        private int adChoicesPlacement = 1;

        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
