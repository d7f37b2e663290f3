/*
 * Keeps a one-line text file, Speed.log, in the app's default download directory. writeSpeedLog
 * replaces the file's content, and appendSpeedLog rewrites it with the text added to its first
 * line. Two readers split that first line at character 4: one returns the first four characters,
 * the other the rest. Every method catches its own exceptions and reports failure as false or
 * null.
 */
package com.calmeto.main.util2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import com.syrenor.spn.event.AppPreferences;

public class SpeedLogStore {
    /**
     * Resolved once when the class loads, so a later change of download directory is not picked
     * up.
     */
    private static String path = AppPreferences.INSTANCE.getDefaultDownloadDir() + "/Speed.log";

    public static boolean writeSpeedLog(String s) {
        try {
            FileOutputStream bufferedWriter = new FileOutputStream(path);
            bufferedWriter.write(s.getBytes());
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean appendSpeedLog(String s) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = bufferedReader.readLine();
            bufferedReader.close();
            // Only the first line is read, so anything after a line break is replaced by the first
            // line plus s. A missing file makes the read fail, and the method returns false.
            line = (line == null ? "" : line) + s;
            byte[] bytes = line.getBytes();
            FileOutputStream bufferedWriter = new FileOutputStream(path);
            bufferedWriter.write(bytes);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getPassword() {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = bufferedReader.readLine();
            bufferedReader.close();
            if (!TextUtils.isEmpty(line)) {
                // A first line shorter than four characters throws inside substring, and the
                // method returns null.
                return line.substring(0, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getEmail() {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = bufferedReader.readLine();
            bufferedReader.close();
            if (!TextUtils.isEmpty(line)) {
                // Returns everything from index 4 onward; a line of exactly four characters gives
                // an empty string.
                return line.substring(4, line.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
