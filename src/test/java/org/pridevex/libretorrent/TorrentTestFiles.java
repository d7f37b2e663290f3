package org.pridevex.libretorrent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

/** Small two-file .torrents for the tests, their info-hashes, and a wait for background work. */
public final class TorrentTestFiles {
    /** The info dictionary of a torrent named name (five letters). */
    static String info(String name) {
        return "d5:filesld6:lengthi1000e4:pathl9:movie.mp4eed6:lengthi24e4:pathl8:info.txteee"
                + "4:name5:" + name + "12:piece lengthi16384e6:pieces20:AAAAAAAAAAAAAAAAAAAAe";
    }

    public static File write(File dir, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("d7:comment9:test pack10:created by6:tester13:creation datei1700000000e4:info" + info(name) + "e")
                .getBytes(StandardCharsets.US_ASCII));
        File file = new File(dir, name + ".torrent");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.toByteArray());
        }
        return file;
    }

    public static String infoHash(String name) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(info(name).getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Runs what is queued on the background executor, then what it posted to the main thread. */
    public static void drain(ExecutorService background) throws Exception {
        for (int i = 0; i < 3; i++) {
            background.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TorrentTestFiles() {
    }
}
