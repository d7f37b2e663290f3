/*
 * Application base that records the singleton, the shared key and the process name at startup,
 * installs the file log writer, then runs two subclass hooks. Android calls attachBaseContext
 * before onCreate, so instance and context are already set when onCreate begins.
 * onProcessNameReady runs on the thread that calls onCreate. onProcessStart is then handed to
 * ThreadPools.executeSerial, and any Exception it throws is caught and printed there.
 */
package us.zaltemex.common.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import us.zaltemex.common.b.LogWriter;
import us.zaltemex.common.b.Logger;
import us.zaltemex.common.cache.ProcessInfo;
import us.zaltemex.common.cache.ProcessUtil;
import us.zaltemex.common.cache.ThreadPools;

public abstract class BaseApplication extends Application {
    /**
     * Static handle that getInstance returns. It is set from createAppInstance in both
     * attachBaseContext and onCreate, so it is null only before attachBaseContext runs.
     */
    protected static volatile BaseApplication instance;
    protected volatile Context context;
    public static boolean debugMode;
    public static int versionCode;
    public static String buildFlavor;
    public static String buildChannel;
    protected static String processName;
    protected static String sharedKey;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = createAppInstance();
        sharedKey = ProcessInfo.getSharedKey();
        processName = ProcessUtil.getProcessName(this);
        // Log files go to files/logs and are kept for a week; they are written while
        // Logger.writeToFile is on.
        Logger.setWriter(new LogWriter(new File(getFilesDir(), "logs").getAbsolutePath(), 7L * 24 * 60 * 60 * 1000));
        onProcessNameReady(processName);
        ThreadPools.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    onProcessStart(processName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = createAppInstance();
        // getContext returns this base context, so it is available before onCreate runs.
        this.context = base;
        Log.d("mtest", "BaseApp attachBaseContext context: " + this.context.hashCode());
    }

    protected abstract void onProcessStart(String processName);

    protected abstract void onProcessNameReady(String processName);

    /**
     * Throws NullPointerException if it is called before attachBaseContext has set instance.
     */
    public static Context getContext() {
        return getInstance().context;
    }

    public static BaseApplication getInstance() {
        return instance;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Subclasses may override this to supply a different object, and both lifecycle methods store
     * whatever it returns.
     */
    public BaseApplication createAppInstance() {
        return this;
    }
}
