/*
 * Identifies the device's vendor ROM by probing system properties through the getprop shell
 * command, and caches the result. The first isRom call runs the probes once and stores romName and
 * romVersion in static fields; every later call only compares romName with its argument.
 */
package com.calmeto.main.details.floating;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomUtil {

    private static String romName;
    private static String romVersion;

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    public static boolean isMiui() {
        return isRom("MIUI");
    }

    public static boolean isVivo() {
        return isRom("VIVO");
    }

    public static boolean isOppo() {
        return isRom("OPPO");
    }

    public static boolean isFlyme() {
        return isRom("FLYME");
    }

    public static boolean isQikuOr360(){
        return isRom("QIKU") || isRom("360");
    }

    public static boolean isSmartisan() {
        return isRom("SMARTISAN");
    }

    public static boolean isRom(String rom) {
        if (romName != null) {
            return romName.equals(rom);
        }
        // Probes run in this order and the first non-empty property wins: MIUI, EMUI, OPPO, VIVO,
        // SMARTISAN. TextUtils.isEmpty treats both a null (failed read) and an empty line (unset
        // property) as absent.
        romVersion = getProp("ro.miui.ui.version.name");
        if (!TextUtils.isEmpty(romVersion)) {
            romName = "MIUI";
        } else if (!TextUtils.isEmpty(romVersion = getProp("ro.build.version.emui"))) {
            romName = "EMUI";
        } else if (!TextUtils.isEmpty(romVersion = getProp("ro.build.version.opporom"))) {
            romName = "OPPO";
        } else if (!TextUtils.isEmpty(romVersion = getProp("ro.vivo.os.version"))) {
            romName = "VIVO";
        } else if (!TextUtils.isEmpty(romVersion = getProp("ro.smartisan.version"))) {
            romName = "SMARTISAN";
        } else {
            // Fallback: Build.DISPLAY containing FLYME in any case; otherwise the upper-cased
            // manufacturer. So a device reporting "oppo" without the opporom property still makes
            // isOppo true, and QIKU or 360 can only match here.
            romVersion = Build.DISPLAY;
            if (romVersion.toUpperCase().contains("FLYME")) {
                romName = "FLYME";
            } else {
                romVersion = "unknown";
                romName = Build.MANUFACTURER.toUpperCase();
            }
        }
        return romName.equals(rom);
    }

    /**
     * Returns the first output line of getprop, or null if the command cannot be run or prints
     * nothing.
     */
    public static String getProp(String name) {
        String line = null;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + name);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("RomUtil", "Unable to read prop " + name, ex);
            return null;
        } finally {
            if(null != input){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return line;
    }
}
