package co.calmeto.lib.ad;

/**
 * The ad library's resource ids under the name its code uses; each is the one in R.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Ids {
        public static final int admobBannerRootView = R.id.admobBannerRootView;

        private Ids() {
        }
    }
}
