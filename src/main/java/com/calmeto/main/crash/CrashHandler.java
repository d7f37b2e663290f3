/*
 * Installs a process-wide uncaught-exception handler that writes a crash report before passing the
 * exception on. The install step sets up the logger, remembers any optional user handler in a
 * static field, and wraps the previous default handler. When a crash arrives, the report of device
 * details plus stack trace is logged and written to two files. The user handler and then the
 * previous handler are then called, so existing crash handling still runs.
 */
package com.calmeto.main.crash;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.calmeto.main.log.FileLogger;
import com.calmeto.main.log.Logger;

import java.io.File;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so it is shared by every instance; install replaces it on each call.
     */
    static Thread.UncaughtExceptionHandler userHandler;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    public final FileNameProvider fileNameProvider;
    private final String cacheDirPath;
    private boolean crashed;
    private String crashReport;

    /**
     * The cache path is chosen once here: the context's cache dir, then a path derived from the
     * files dir, then a path built from the package name. It stays null only when no context is
     * given.
     */
    public CrashHandler(
            Thread.UncaughtExceptionHandler defaultHandler, Context context, FileNameProvider provider) {
        this.defaultHandler = defaultHandler;
        this.fileNameProvider = provider;
        if (context != null) {
            File dir = context.getCacheDir();
            if (dir != null) {
                cacheDirPath = dir.getAbsolutePath();
            } else {
                cacheDirPath = resolveCacheDir(context);
            }
        } else {
            cacheDirPath = null;
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A null throwable returns early, so neither the user handler nor the previous default
        // handler is called.
        if (e == null) {
            return;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("PHONE MODEL:")
                .append(Build.MODEL)
                .append(",SDK VERSION:")
                .append(Build.VERSION.SDK)
                .append(",SYSTEM VERSION:")
                .append(Build.VERSION.RELEASE)
                .append(",\n")
                .append(Logger.stackTraceToString(e));

        // The log is written before any other handler runs, since the previous default handler may
        // end the process.
        saveCrashLog(stringBuilder.toString(), cacheDirPath);
        crashed = true;
        crashReport = "Android Runtime Error: " + stringBuilder.toString();
        try {
            // Pass the exception to the event handler
            if (userHandler != null) {
                userHandler.uncaughtException(t, e);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
    }

    /**
     * Both branches write the report to the logger's own file in the log directory. The second
     * copy, under the provider's name, goes to the log directory when external storage is mounted
     * and to the cache path otherwise.
     */
    private void saveCrashLog(String crashReport, String cacheDirPath) {
        String fileName = fileNameProvider.getFileName();
        if (isExternalStorageMounted()) {
            try {
                Logger.log("DefaultUEH", crashReport);
                FileLogger.writeLog(
                        FileLogger.getLogDirectory(),
                        Logger.getConfig().fileName,
                        crashReport,
                        true,
                        System.currentTimeMillis());
                FileLogger.writeLog(
                        FileLogger.getLogDirectory(), fileName, crashReport, true, System.currentTimeMillis());
            } catch (Exception e1) {
                Log.e("DefaultUEH", e1.toString());
            }
        } else {
            try {
                Logger.log("DefaultUEH", crashReport);
                FileLogger.writeLog(
                        FileLogger.getLogDirectory(),
                        Logger.getConfig().fileName,
                        crashReport,
                        true,
                        System.currentTimeMillis());
                FileLogger.writeLog(cacheDirPath, fileName, crashReport, true, System.currentTimeMillis());
            } catch (Exception e1) {
                Log.e("DefaultUEH", e1.toString());
            }
        }
    }

    /**
     * Takes the parent of the files dir: "/data/user/0/pkg/files" becomes
     * "/data/user/0/pkg/cache"; with no files dir or parent, the package-name path is kept.
     */
    private String resolveCacheDir(Context context) {
        String cacheDir = defaultCacheDir(context);
        File fileDir = context.getFilesDir();
        if (fileDir != null) {
            String parent = fileDir.getParent();
            if (parent != null && parent.length() > 0) {
                cacheDir = parent + "/cache";
            }
        }
        return cacheDir;
    }

    private String defaultCacheDir(Context context) {
        return "/data/data/" + context.getPackageName() + "/cache";
    }

    /**
     * Installs this handler as the default uncaught exception handler.
     */
    public static void install(Application app, Thread.UncaughtExceptionHandler handler) {
        userHandler = handler;
        initLogger(app);
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(
                        oldHandler, app.getBaseContext(), DefaultFileNameProvider.getInstance()));
    }

    private static void initLogger(Application app) {
        Logger.LoggerConfig config = new Logger.LoggerConfig();
        config.fileName = "deep_log.txt";
        config.level = 5;
        // The logger is set up with a file name and level but starts disabled.
        config.enabled = false;
        Logger.initialize(getCrashLogDir(app), config);
    }

    /**
     * Builds "<external storage>/Android/data/<package>/cache/crash". If the package lookup fails,
     * the name is null and the path contains the text "null".
     */
    private static String getCrashLogDir(Application app) {
        String appPkgName = getAppPackageName(app.getBaseContext());
        String relativePath = "Android/data/" + appPkgName + "/cache/crash";
        String absPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
        return absPath + relativePath;
    }

    private static String getAppPackageName(Context context) {
        try {
            // getPackageName(): the current app's package name
            PackageInfo packageInfo =
                    context
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
