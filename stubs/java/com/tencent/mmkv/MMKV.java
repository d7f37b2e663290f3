// Stand-in for Tencent MMKV (com.tencent.mmkv.MMKV): its native library does not load here. A small
// file-backed key-value store with the members the project calls: each store (mmkvWithID) is a
// properties file under <files dir>/mmkv, rewritten on every encode and read again when another
// process has changed it. Values are kept as text and parsed by the typed decode calls; a missing
// key gives the default (false, 0 or the given value).
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();
    /** lastModified of the file when it was last read or written here. */
    private long stamp;

    private MMKV(File file) {
        this.file = file;
        load();
    }

    /** Reads the file again; in multi-process mode another process may have written it. */
    private void load() {
        values.clear();
        stamp = file.lastModified();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        return rootDir;
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        synchronized (instances) {
            MMKV kv = instances.get(mmapID);
            if (kv == null) {
                kv = new MMKV(new File(root(), mmapID));
                instances.put(mmapID, kv);
            }
            return kv;
        }
    }

    /** Without initialize, the files dir of the running application (found as Android does) is used. */
    private static String root() {
        if (rootDir == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    return initialize(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new File(System.getProperty("java.io.tmpdir"), "mmkv").getAbsolutePath();
        }
        return rootDir;
    }

    private synchronized boolean put(String key, String value) {
        if (file.lastModified() != stamp) {
            load();
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            out.close();
            stamp = file.lastModified();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private synchronized String get(String key) {
        if (file.lastModified() != stamp) {
            load();
        }
        return values.getProperty(key);
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v != null ? v : defaultValue;
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        String v = get(key);
        try {
            return v != null ? Integer.parseInt(v) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        String v = get(key);
        try {
            return v != null ? Long.parseLong(v) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
