package org.pridevex.libretorrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Small two-file .torrents for the tests, and their info-hashes. */
final class TorrentTestFiles {
    /** The info dictionary of a torrent named name (five letters). */
    static String info(String name) {
        return "d5:filesld6:lengthi1000e4:pathl9:movie.mp4eed6:lengthi24e4:pathl8:info.txteee"
                + "4:name5:" + name + "12:piece lengthi16384e6:pieces20:AAAAAAAAAAAAAAAAAAAAe";
    }

    static File write(File dir, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("d7:comment9:test pack10:created by6:tester13:creation datei1700000000e4:info" + INFO + "e")
                .getBytes(StandardCharsets.US_ASCII));
        File file = new File(dir, name + ".torrent");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.toByteArray());
        }
        return file;
    }

    static String infoHash(String name) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(info(name).getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private TorrentTestFiles() {
    }
}
