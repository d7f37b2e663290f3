// Stand-in for the WebView SDK's com.tx.webkit.GeolocationPermissions; hands on to android.webkit.GeolocationPermissions.
package com.tx.webkit;

public class GeolocationPermissions {
    public interface Callback {
        void invoke(String origin, boolean allow, boolean retain);
    }

    private static GeolocationPermissions instance;

    public static synchronized GeolocationPermissions getInstance() {
        if (instance == null) instance = new GeolocationPermissions();
        return instance;
    }

    public void allow(String origin) {
        android.webkit.GeolocationPermissions.getInstance().allow(origin);
    }

    public void clear(String origin) {
        android.webkit.GeolocationPermissions.getInstance().clear(origin);
    }

    public void clearAll() {
        android.webkit.GeolocationPermissions.getInstance().clearAll();
    }
}
