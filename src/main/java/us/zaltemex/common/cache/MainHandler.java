/*
 * Lazily creates one shared wrapper around a Handler bound to the application's main looper, so
 * post runs runnables on the main thread when called from any thread.
 */
package us.zaltemex.common.cache;

import android.os.Handler;

import us.zaltemex.common.a.BaseApplication;

public class MainHandler {

    private static MainHandler   sInstance;
    private        Handler handler;

    private MainHandler() {
        // BaseApplication's context must be available before the first init or getInstance call.
        handler = new Handler(BaseApplication.getContext().getMainLooper());
    }

    public static void init() {
        if (sInstance == null) {
            synchronized (MainHandler.class) {
                if (sInstance == null) {
                    sInstance = new MainHandler();
                }
            }
        }
    }

    public static MainHandler getInstance() {
        if (sInstance == null) {
            init();
        }
        return sInstance;
    }

    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }


}
