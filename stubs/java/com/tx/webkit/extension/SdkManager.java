// Stand-in for the WebView SDK's com.tx.webkit.extension.SdkManager. The "kernel" here is android.webkit, which
// needs no loading: the first useSystemWebView() call reports the load as finished to the state listener.
package com.tx.webkit.extension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SdkManager {
    private static Context applicationContext;
    private static WebviewStateListener stateListener;
    private static WebviewConfigDelegate delegate;
    private static int loadPolicy;
    private static boolean kernelLoaded;

    private SdkManager() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setStateListener(WebviewStateListener listener) {
        stateListener = listener;
    }

    public static void setDelegate(WebviewConfigDelegate configDelegate) {
        delegate = configDelegate;
    }

    public static void setLoadPolicy(int policy) {
        loadPolicy = policy;
    }

    /** False: pages run on this SDK (over android.webkit), so its extension clients are in use. */
    public static boolean useSystemWebView() {
        final WebviewStateListener listener;
        synchronized (SdkManager.class) {
            if (kernelLoaded) return false;
            kernelLoaded = true;
            listener = stateListener;
        }
        if (listener != null) {
            listener.onKernelLoadFinishOnThread("system", 0);
            new Handler(Looper.getMainLooper()).post(listener::onKernelLoadFinishOnUIThread);
        }
        return false;
    }
}
