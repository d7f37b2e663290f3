package com.common.unit;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 控制应用的相关设置
 */
public class AppHelper extends com.badlogic.utils.b_2 {
    private static String appId = "";
    private static boolean debugMode;

    public static void setAppId(String appId) {
        AppHelper.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setDebugMode(boolean debugMode) {
        AppHelper.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Returns false when there is no application. The file is checked only when bb passes on the
     * base context, and an exception counts as no file.
     */
    public static boolean hasLibFile() {
        if (AppHelper.getApplication() == null) {
            return false;
        }
        if (bb(AppHelper.getApplication().getBaseContext())) {
            try {
                if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/11/lib.yuv").exists()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Any string starting with "http" is parsed, so "https" is included. A URI without a host
     * gives null rather than "".
     */
    public static String extractHost(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only an exact process name match in the foreground importance counts. An empty list or any
     * exception gives false.
     */
    public static boolean isProcessForeground(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList == null || procList.size() == 0) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (proc.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean isKeyguardLocked(Context context) {
        KeyguardManager mKeyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Blocks the calling thread while it sends 5 pings, for up to 60 seconds. res[0] is written
     * only when the array is non-empty. An I/O error or an interrupt returns false.
     */
    public static boolean pingHost(String host, String[] res) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        boolean valid = false;
        try {
            // host is passed as a single argument so it cannot add options to the command
            String[] command = {"ping", "-c", "5", "-w", "60", host};
            process = runtime.exec(command);
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (line.contains("avg")) {
                    // Takes the text between the first "/" after index 20 and the next ".". From
                    // "rtt min/avg/max/mdev = 10.123/20.456/30.789/1.000 ms" this yields "20", the
                    // whole-millisecond average.
                    int i = line.indexOf("/", 20);
                    int j = line.indexOf(".", i);
                    System.out.println("runtime.exec ping 延迟: " + line.substring(i + 1, j));
                    if (res != null && res.length > 0) {
                        res[0] = line.substring(i + 1, j);
                    }
                }
                sb.append(line);
            }
            System.out.println("runtime.exec ping: " + sb);


            //waitfor()判断Process是否执行完毕。如果没有执行完毕，该方法会阻塞当前线程，直到执行完毕才会往下执行。
            int status = process.waitFor();

            // A non-zero exit still counts as reachable unless the output reports total packet
            // loss.
            if (status == 0) {
                valid = true;
            } else {
                valid = sb.indexOf("100% packet loss") == -1;
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }
        return valid;
    }
}
